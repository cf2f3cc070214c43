package dratalix.cassandracloud.adapter.cassandra.binary3;

import dratalix.cassandracloud.adapter.cassandra.NetworkReaderSource;
import dratalix.cassandracloud.adapter.cassandra.Session;
import dratalix.cassandracloud.adapter.cassandra.binary2.LongCodec;

/**
 * Writes a bigint value as plain digits, or "null" when the value is absent.
 */
public class LongFormatter extends LongCodec
{
  public static LongFormatter INSTANCE = new LongFormatter(new BigEndianIntCodec());

  NetworkReaderSource codec;

  LongFormatter (NetworkReaderSource codec)
  {
    super(codec);
  }

  @Override
  public void appendValue (Session session, StringBuilder buffer)
  {
    Long value;
    if (null == (value = readValue(session)))
      buffer.append("null");
    else
      buffer.append(value);
  }
}
