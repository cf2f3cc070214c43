/*
 * Reads one length-prefixed collection value from an InputBuffer into a private byte array, taking
 * the element count from the first two bytes as a big-endian unsigned short. After the count,
 * offset points at the first element, so subclasses that decode elements by passing this reader
 * along start in the right place. The base versions of readElements, getValue and lookup return 0
 * or null, and subclasses override them.
 */
package dratalix.cassandracloud.adapter.cassandra.binary2;

import dratalix.cassandracloud.adapter.cassandra.CassandraColumn;
import dratalix.cassandracloud.adapter.cassandra.CassandraValue;
import dratalix.cassandracloud.adapter.cassandra.network.InputBuffer;
import dratalix.cassandracloud.sql.DriverException;
import dratalix.cassandrautil.CharsetConverter;

public abstract class AbstractValueReader implements CassandraValue {

  /**
   * Raw bytes of the current value, including the two-byte count prefix; null when the value is
   * null or empty.
   */
  public byte[] buffer;
  /**
   * Read position inside buffer, kept in step with the element decoding by getOffset and
   * setOffset.
   */
  public int offset;

  public CharsetConverter type;
  protected int count;
  protected int readIndex;

  public AbstractValueReader(CharsetConverter type) {
    this.type = type;
  }

  @Override
  public void readFrom(InputBuffer input) throws DriverException {
    // A length of zero or less is treated as a null value: buffer becomes null and count 0, which
    // readElements in the subclasses checks first.
    int length = input.readInt();
    readIndex = 0;
    // Set before the null check, so offset starts at 2 for every value, just past the count
    // prefix.
    offset = 2;
    if (length <= 0) {
      buffer = null;
      count = 0;
    }
    else {
      buffer = new byte[length];
      input.readBytes(buffer, 0, length);
      // Example: leading bytes 0x01 0x02 give a count of 258, because the mask keeps each byte
      // unsigned before the shift.
      count = ((buffer[0] & 0xFF) << 8) | (buffer[1] & 0xFF);
    }
  }

  @Override
  public int readElements(InputBuffer input, CassandraColumn col, boolean stream) throws DriverException {
    return 0;
  }

  @Override
  public Object getValue() {
    return null;
  }

  @Override
  public byte[] getBytes() {
    return buffer;
  }

  @Override
  public int getOffset() {
    return offset;
  }

  @Override
  public void setOffset(int offset) {
    this.offset = offset;
  }

  @Override
  public CharsetConverter getCharsetConverter() {
    return type;
  }

  @Override
  public Object lookup(Object key) {
    return null;
  }


  static String REVISION = "$Revision: #2 $";
}
