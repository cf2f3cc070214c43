/*
 * Appends a Double read by the inherited DoubleCodec readValue using Double.toString, so values
 * print like 1.5, NaN or 1.0E10, or appends the word null when readValue returns null.
 */
package dratalix.cassandracloud.adapter.cassandra.binary3;

import dratalix.cassandracloud.adapter.cassandra.NetworkReaderSource;
import dratalix.cassandracloud.adapter.cassandra.Session;
import dratalix.cassandracloud.adapter.cassandra.binary2.DoubleCodec;

public class DoubleFormatter extends DoubleCodec
{
  public static DoubleFormatter INSTANCE = new DoubleFormatter(new BigEndianIntCodec());

  NetworkReaderSource codec;

  DoubleFormatter (NetworkReaderSource codec)
  {
    super(codec);
  }

  @Override
  public void appendValue (Session session, StringBuilder buffer)
  {
    Double value;
    if (null == (value = readValue(session)))
      buffer.append("null");
    else
      buffer.append(value.toString());
  }

}
