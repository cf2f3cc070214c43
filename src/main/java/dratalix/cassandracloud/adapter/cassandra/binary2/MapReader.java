/*
 * Decodes a map value whose entries alternate key and value in the reader's buffer, using the
 * accessors of the key and value columns. Either column may be absent: that half of each entry is
 * then passed over with skipPrefixedBytes, and getValue returns only the other half. Otherwise
 * getValue alternates key and value. lookup searches the decoded keys linearly with the key
 * accessor's equality test and returns the matching value.
 */
package dratalix.cassandracloud.adapter.cassandra.binary2;

import dratalix.cassandracloud.adapter.cassandra.AbstractValueHandler;
import dratalix.cassandracloud.adapter.cassandra.CassandraColumn;
import dratalix.cassandracloud.adapter.cassandra.CassandraError;
import dratalix.cassandracloud.adapter.cassandra.CassandraValue;
import dratalix.cassandracloud.adapter.cassandra.network.InputBuffer;
import dratalix.cassandracloud.sql.DriverException;
import dratalix.cassandrautil.CharsetConverter;

public class MapReader extends AbstractValueReader {

  /**
   * Reused between calls and grown only when a map has more entries than the arrays can hold.
   */
  Object keys[] = CassandraValue.EMPTY_VALUES;
  Object values[] = CassandraValue.EMPTY_VALUES;
  /**
   * Read cursors for getValue; setting one of them to Integer.MAX_VALUE switches off that half.
   */
  int keyIndex, valueIndex;

  AbstractValueHandler keyReader;
  AbstractValueHandler valueReader;

  public MapReader(CharsetConverter type, CassandraColumn keyCol, CassandraColumn valueCol) {
    super(type);
    if (null != keyCol)
      keyReader = keyCol.getAccessor();
    if (null != valueCol)
      valueReader = valueCol.getAccessor();
  }

  @Override
  public int readElements(InputBuffer input, CassandraColumn col, boolean stream) throws DriverException {
    readFrom(input);

    if (buffer == null)
      return 0;

    valueIndex = keyIndex = 0;

    if (0 != count) {
      if (null == keyReader) {
        // skip the keys.
        keyIndex = Integer.MAX_VALUE;

        if (values.length < count)
          values = new Object[count];

        // This branch relies on valueReader, so at least one of the two columns must have been
        // given.
        for (int ii = 0; ii < count; ii++) {
          // Passes over the key's two-byte length and its bytes so the value decoder starts at the
          // value.
          skipPrefixedBytes(this);
          values[ii] = valueReader.readBoundValue(this);
        }
      }
      else {
        if (keys.length < count) {
          keys = new Object[count];
        }

        if (null != valueReader) {
          if (values.length < count)
            values = new Object[count];

          for (int ii = 0; ii < count; ii++) {
            keys[ii] = keyReader.readBoundValue(this);
            values[ii] = valueReader.readBoundValue(this);
          }
        }
        else {

          // only skip the values.
          valueIndex = Integer.MAX_VALUE;

          for (int ii = 0; ii < count; ii++) {
            keys[ii] = keyReader.readBoundValue(this);
            skipPrefixedBytes(this);
          }
        }
      }

    }

    return count;
  }

  @Override
  public Object getValue() {
    // With both halves read, the calls go keys[0] (0<=0), values[0] (1>0), keys[1] (1<=1), and so
    // on, giving key and value pairs in order.
    if (keyIndex <= valueIndex) {
      return keys[keyIndex++];
    }
    else
      return values[valueIndex++];
  }

  @Override
  public Object lookup(Object key) {
    // Only the first count entries are compared, so entries left over from a longer map are never
    // matched; null means no key matched.
    for (int ii = 0; ii < count; ii++) {
      if (keyReader.valuesEqual(key, keys[ii])) {
        return values[ii];
      }
    }
    return null;
  }

  /**
   * Reads a two-byte big-endian length at offset and moves offset past the prefix and that many
   * bytes, raising a protocol error if either runs past the buffer. Example: bytes 0x00 0x05 at
   * offset 10 move offset to 17.
   */
  private final void skipPrefixedBytes(CassandraValue val) throws DriverException {

    int size = buffer.length;

    // check that the length is available.
    if (size < offset + 2)
      throw CassandraError.protocolError();

    int length = ((buffer[offset++] & 0xFF) << 8) | (buffer[offset++] & 0xFF);

    offset += length;

    // check that the value is available.
    if (size < offset)
      throw CassandraError.protocolError();
  }
}
