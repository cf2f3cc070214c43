/*
 * Appends text read by the inherited TextCodec readValue wrapped in single quotes, so abc prints
 * as 'abc', or appends the unquoted word null when readValue returns null.
 */
package dratalix.cassandracloud.adapter.cassandra.binary3;

import dratalix.cassandracloud.adapter.cassandra.NetworkReaderSource;
import dratalix.cassandracloud.adapter.cassandra.Session;
import dratalix.cassandracloud.adapter.cassandra.binary2.TextCodec;

public class VarcharFormatter extends TextCodec{

  public static VarcharFormatter INSTANCE = new VarcharFormatter(new BigEndianIntCodec());

  NetworkReaderSource codec;

  VarcharFormatter(NetworkReaderSource codec){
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
