/*
 * Reads a float straight from the session's InputBuffer rather than through readValue: a length
 * int, then the four value bytes read as one int and turned into a float by its bit pattern, then
 * appended to the StringBuilder.
 */
package dratalix.cassandracloud.adapter.cassandra.binary3;

import dratalix.cassandracloud.adapter.cassandra.NetworkReaderSource;
import dratalix.cassandracloud.adapter.cassandra.Session;
import dratalix.cassandracloud.adapter.cassandra.binary2.FloatCodec;
import dratalix.cassandracloud.adapter.cassandra.network.InputBuffer;

public class FloatFormatter extends FloatCodec
{
  public static FloatFormatter INSTANCE = new FloatFormatter(new BigEndianIntCodec());

  NetworkReaderSource codec;

  FloatFormatter (NetworkReaderSource codec)
  {
    super(codec);
  }

  @Override
  public void appendValue (Session session, StringBuilder buffer)
  {
    InputBuffer connection = session.connection;
    int blen = connection.readInt();
    // A length of zero or less prints "null". Any positive length other than 4 is first handed to
    // session.throwProtocolError().
    if (blen > 0) {
      if (4 != blen)
        session.throwProtocolError();
      blen = connection.readInt();
      // Float.intBitsToFloat keeps the raw bits, so 0x3F800000 prints as 1.0.
      buffer.append(Float.intBitsToFloat(blen));
    }
    else {
      buffer.append("null");
    }
  }
}
