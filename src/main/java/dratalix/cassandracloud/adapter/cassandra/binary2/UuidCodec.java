/*
 * Formats 16-byte UUID column values as 36-character lowercase hex text, either read from the
 * session's connection or taken from a bound value's byte array after a length prefix read by the
 * NetworkReaderSource. Both paths use the same dash placement and this class's own HEX_DIGITS
 * table, and the bound path advances the value's offset past the 16 bytes.
 */
package dratalix.cassandracloud.adapter.cassandra.binary2;

import dratalix.cassandracloud.adapter.cassandra.AbstractValueHandler;
import dratalix.cassandracloud.adapter.cassandra.CassandraError;
import dratalix.cassandracloud.adapter.cassandra.CassandraValue;
import dratalix.cassandracloud.adapter.cassandra.NetworkReaderSource;
import dratalix.cassandracloud.adapter.cassandra.Session;
import dratalix.cassandracloud.adapter.cassandra.network.InputBuffer;
import dratalix.cassandracloud.sql.DriverException;

public class UuidCodec extends AbstractValueHandler {
  public static UuidCodec INSTANCE = new UuidCodec(new ShortLengthReader());

  NetworkReaderSource lengthCodec;

  protected UuidCodec(NetworkReaderSource lengthCodec) {
    this.lengthCodec = lengthCodec;
  }

  @Override
  public String readValue(Session session) throws DriverException {
    InputBuffer input = session.connection;
    int length = input.readInt();
    // Zero or negative lengths return null.
    if (length <= 0)
      return null;

    if (length != 16)
      session.throwProtocolError();

    byte[] buffer = new byte[length];

    StringBuilder sb = new StringBuilder();

    input.readBytes(buffer, 0, length);
    for (int ii = 0; ii < 16; ii++) {
      // Dashes before bytes 4, 6, 8 and 10 give the 8-4-4-4-12 digit grouping: 32 hex digits plus
      // 4 dashes.
      if ((ii == 4) || (ii == 6) || (ii == 8) || (ii == 10)) {
        sb.append('-');
      }
      sb.append((char) HEX_DIGITS[(buffer[ii] & 0xf0) >> 4]).append((char) HEX_DIGITS[buffer[ii] & 0x0f]);
    }

    return sb.toString();
  }

  @Override
  public String readBoundValue(CassandraValue val) throws DriverException {

    byte[] buffer = val.getBytes();
    int size = buffer.length;
    int offset = val.getOffset();

    StringBuilder sb = new StringBuilder();

    int prefixLength = lengthCodec.prefixLength();

    // check that the length is available.
    if (size < offset + prefixLength)
      throw CassandraError.protocolError();

    int length = lengthCodec.readLength(buffer, offset);
    // offset now points at the first value byte.
    offset += prefixLength;

    // check that the value is available.
    if (size < offset + length)
      throw CassandraError.protocolError();


    // Only 16-byte values are accepted; on failure the value's offset is left unchanged.
    if (16 != length)
      throw CassandraError.protocolError();

    for (int ii = 0; ii < 16; ii++) {
      if ((ii == 4) || (ii == 6) || (ii == 8) || (ii == 10)) {
        sb.append('-');
      }

      byte b = buffer[offset + ii];

      sb.append((char) HEX_DIGITS[(b & 0xf0) >> 4]).append((char) HEX_DIGITS[b & 0x0f]);
    }

    // Moves the shared offset past the 16 bytes for the next codec.
    val.setOffset(offset + length);

    return sb.toString();
  }

  @Override
  public boolean valuesEqual(Object v1, Object v2) {
    // Compares the formatted strings, which are always lowercase here.
    return ((String) v1).equals(v2);
  }

  /**
   * Lowercase hex characters indexed by a nibble value 0 to 15.
   */
  static final byte[] HEX_DIGITS =
    {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e',
      'f'};
}
