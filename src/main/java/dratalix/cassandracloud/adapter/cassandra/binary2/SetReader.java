/*
 * Decodes a set value: after readFrom, each of the count elements is decoded by passing this
 * reader to the column's accessor, and the results are stored in order in an elements array that
 * is reused across calls. getValue then returns them one per call. The set reader uses no index or
 * key pairing.
 */
package dratalix.cassandracloud.adapter.cassandra.binary2;

import dratalix.cassandracloud.adapter.cassandra.AbstractValueHandler;
import dratalix.cassandracloud.adapter.cassandra.CassandraColumn;
import dratalix.cassandracloud.adapter.cassandra.CassandraValue;
import dratalix.cassandracloud.adapter.cassandra.network.InputBuffer;
import dratalix.cassandracloud.sql.DriverException;
import dratalix.cassandrautil.CharsetConverter;

public class SetReader extends AbstractValueReader {

  private Object elements[] = CassandraValue.EMPTY_VALUES;
  /**
   * Hides the readIndex inherited from AbstractValueReader; only this field is reset and advanced
   * here.
   */
  private int readIndex;

  AbstractValueHandler elementReader;

  public static final int KIND_NONE = 0;
  public static final int KIND_PRIMARY = 1;
  public static final int KIND_SECONDARY = 2;

  public SetReader(CharsetConverter type, CassandraColumn col) {
    super(type);
    elementReader = col.getAccessor();
  }

  @Override
  public int readElements(InputBuffer input, CassandraColumn col, boolean stream) throws DriverException {
    readFrom(input);

    // is the field null?
    if (buffer == null)
      return 0;

    readIndex = 0;

    if (0 != count) {
      // Grown only when too small, so entries past count may hold elements from an earlier, larger
      // set.
      if (elements.length < count)
        elements = new Object[count];

      for (int ii = 0; ii < count; ii++) {
        elements[ii] = elementReader.readBoundValue(this);
      }
    }

    return count;
  }

  @Override
  public Object getValue() {
    return elements[readIndex++];
  }
}
