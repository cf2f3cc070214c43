/*
 * Appends one value to a StringBuilder as plain text, unquoted, using the string returned by the
 * inherited TimeUuidCodec readValue, or the word null when readValue returns null; INSTANCE is
 * built over a BigEndianIntCodec source.
 */
package dratalix.cassandracloud.adapter.cassandra.binary3;

import dratalix.cassandracloud.adapter.cassandra.NetworkReaderSource;
import dratalix.cassandracloud.adapter.cassandra.Session;
import dratalix.cassandracloud.adapter.cassandra.binary2.TimeUuidCodec;

public class AsciiFormatter extends TimeUuidCodec
{
  public static AsciiFormatter INSTANCE = new AsciiFormatter(new BigEndianIntCodec());

  NetworkReaderSource codec;

  AsciiFormatter (NetworkReaderSource codec)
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
      buffer.append(value);
  }
}
