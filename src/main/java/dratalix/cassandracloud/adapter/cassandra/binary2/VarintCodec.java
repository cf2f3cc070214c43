/*
 * Reads a variable-length integer into a BigDecimal with scale zero, either from the session's
 * input buffer or from a length-prefixed slice of a byte array at the context's offset. BigInteger
 * takes the bytes as a big-endian two's-complement number.
 */
package dratalix.cassandracloud.adapter.cassandra.binary2;

import java.math.BigDecimal;
import java.math.BigInteger;

import dratalix.cassandracloud.adapter.cassandra.AbstractValueHandler;
import dratalix.cassandracloud.adapter.cassandra.CassandraError;
import dratalix.cassandracloud.adapter.cassandra.CassandraValue;
import dratalix.cassandracloud.adapter.cassandra.NetworkReaderSource;
import dratalix.cassandracloud.adapter.cassandra.Session;
import dratalix.cassandracloud.adapter.cassandra.network.InputBuffer;
import dratalix.cassandracloud.sql.DriverException;

public class VarintCodec extends AbstractValueHandler {

  public static VarintCodec INSTANCE = new VarintCodec(new ShortLengthReader());
  NetworkReaderSource lengthCodec;

  protected VarintCodec(NetworkReaderSource lengthCodec) {
    this.lengthCodec = lengthCodec;
  }

  @Override
  public BigDecimal readValue(Session session) throws DriverException {

    InputBuffer input = session.connection;
    int length = input.readInt();
    // Zero or negative length means no value, which also keeps an empty array away from
    // BigInteger, since it rejects one.
    if (length <= 0)
      return null;

    byte[] buffer = new byte[length];
    input.readBytes(buffer, 0, length);

    // Example: bytes 01 00 give 256, and a single FF gives -1 because the top bit is the sign.
    BigInteger bi = new BigInteger(buffer);

    return new BigDecimal(bi);
  }

  @Override
  public BigDecimal readBoundValue(CassandraValue val) throws DriverException {

    byte[] buffer = val.getBytes();
    int size = buffer.length;
    int offset = val.getOffset();

    int prefixLength = lengthCodec.prefixLength();

    // check that the length is available.
    if (size < offset + prefixLength)
      throw CassandraError.protocolError();

    int length = lengthCodec.readLength(buffer, offset);
    // offset now points at the value bytes; val's own offset changes only after both bounds checks
    // pass.
    offset += prefixLength;

    // check that the value is available.
    if (size < offset + length)
      throw CassandraError.protocolError();

    byte[] dst = new byte[length];
    System.arraycopy(buffer, offset, dst, 0, length);

    BigInteger bi = new BigInteger(dst);

    val.setOffset(offset + length);

    return new BigDecimal(bi);
  }

  @Override
  public boolean valuesEqual(Object v1, Object v2) {
    // BigDecimal.equals also compares scale; values built here from a BigInteger always have scale
    // zero.
    return ((BigDecimal) v1).equals(v2);
  }

}
