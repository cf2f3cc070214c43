/*
 * Appends a Boolean read by the inherited BooleanCodec readValue to a StringBuilder as true or
 * false, or as the word null when readValue returns null.
 */
package dratalix.cassandracloud.adapter.cassandra.binary3;

import dratalix.cassandracloud.adapter.cassandra.NetworkReaderSource;
import dratalix.cassandracloud.adapter.cassandra.Session;
import dratalix.cassandracloud.adapter.cassandra.binary2.BooleanCodec;

public class BooleanFormatter extends BooleanCodec
{

  /**
   * Built over a BigEndianIntCodec source, which is handed to the BooleanCodec constructor.
   */
  public static BooleanFormatter INSTANCE = new BooleanFormatter(new BigEndianIntCodec());

  NetworkReaderSource codec;

  BooleanFormatter (NetworkReaderSource codec){
    super(codec);
  }

  @Override
  public void appendValue (Session session, StringBuilder buffer){
    Boolean value;
    if(null==(value= readValue(session))){
      buffer.append("null");
    }else{
      buffer.append(value);
    }
  }
}
