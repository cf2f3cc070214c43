/*
 * Appends an Integer read by the inherited IntegerCodec readValue to a StringBuilder in decimal,
 * or the word null when readValue returns null; INSTANCE pairs it with a BigEndianIntCodec source.
 */
package dratalix.cassandracloud.adapter.cassandra.binary3;

import dratalix.cassandracloud.adapter.cassandra.NetworkReaderSource;
import dratalix.cassandracloud.adapter.cassandra.Session;
import dratalix.cassandracloud.adapter.cassandra.binary2.IntegerCodec;

public class IntegerFormatter extends IntegerCodec
{
  public static IntegerFormatter INSTANCE = new IntegerFormatter(new BigEndianIntCodec());

  NetworkReaderSource codec;

  IntegerFormatter (NetworkReaderSource codec)
  {
    super(codec);
  }

  @Override
  public void appendValue(Session session, StringBuilder buffer)
  {
     Integer value;
    if(null == (value = readValue(session))){
      buffer.append("null");
    }else{
      buffer.append(value);
    }
  }
}
