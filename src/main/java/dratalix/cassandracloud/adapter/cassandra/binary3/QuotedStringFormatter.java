/*
 * Appends the string from the inherited InetCodec readValue wrapped in single quotes, so text abc
 * prints as 'abc', or appends the unquoted word null when readValue returns null.
 */
package dratalix.cassandracloud.adapter.cassandra.binary3;

import dratalix.cassandracloud.adapter.cassandra.NetworkReaderSource;
import dratalix.cassandracloud.adapter.cassandra.Session;
import dratalix.cassandracloud.adapter.cassandra.binary2.InetCodec;

public class QuotedStringFormatter extends InetCodec
{
  public static QuotedStringFormatter INSTANCE = new QuotedStringFormatter(new BigEndianIntCodec());

  NetworkReaderSource codec;

  QuotedStringFormatter (NetworkReaderSource codec)
  {
    super(codec);
  }

  @Override
  public void appendValue (Session session, StringBuilder buffer)
  {
    String value;
    if (null == (value = readValue(session)))
      buffer.append("null");
    else
      buffer.append("'").append(value).append("'");
  }
}
