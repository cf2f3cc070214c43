/*
 * Decodes a list value: each element is decoded in wire order by passing this reader to the
 * column's accessor, and the results are stored in a values array that is reused across calls.
 * getValue then hands the results out one per call. When the reader is built as indexed, a
 * parallel indexes array records each element's position, and getValue alternates between values
 * and indexes.
 */
package dratalix.cassandracloud.adapter.cassandra.binary2;

import dratalix.cassandracloud.adapter.cassandra.AbstractValueHandler;
import dratalix.cassandracloud.adapter.cassandra.CassandraColumn;
import dratalix.cassandracloud.adapter.cassandra.CassandraValue;
import dratalix.cassandracloud.adapter.cassandra.network.InputBuffer;
import dratalix.cassandracloud.sql.DriverException;
import dratalix.cassandrautil.CharsetConverter;

public class ListReader extends AbstractValueReader {

  /**
   * These arrays only grow, never shrink, so entries past count can be left over from an earlier,
   * longer list.
   */
  private Object values[] = CassandraValue.EMPTY_VALUES;
  private Object indexes[] = CassandraValue.EMPTY_VALUES;
  private int valueIndex;
  private int indexLimit;

  AbstractValueHandler elementReader;

  boolean indexed;

  public static final int KIND_NONE = 0;
  public static final int KIND_PRIMARY = 1;
  public static final int KIND_SECONDARY = 2;

  public ListReader(CharsetConverter type, CassandraColumn col, boolean index) {
    super(type);
    elementReader = col.getAccessor();
    this.indexed = index;
  }

  @Override
  public int readElements(InputBuffer input, CassandraColumn col, boolean stream) throws DriverException {
    readFrom(input);

    // is the field null?
    if (buffer == null)
      return 0;

    valueIndex = 0;
    // Integer.MAX_VALUE means getValue never reaches the indexes array; 0 starts the value and
    // index alternation.
    indexLimit = indexed ? 0 : Integer.MAX_VALUE;

    if (0 != count) {
      if (values.length < count)
        values = new Object[count];
      if (indexed && indexes.length < count) {
        indexes = new Object[count];
        indexLimit = 0;
      }

      for (int ii = 0; ii < count; ii++) {
        values[ii] = elementReader.readBoundValue(this);
        // Stores the boxed position, so the first element is paired with 0.
        if (indexed)
          indexes[ii] = ii;
      }
    }

    return count;
  }

  @Override
  public Object getValue() {
    // With indexed set, the calls go values[0] (0<=0), indexes[0] (1>0), values[1] (1<=1),
    // indexes[1], giving value and position in turn; without it, every call returns the next
    // value.
    if (valueIndex <= indexLimit)
      return values[valueIndex++];
    else
      return indexes[indexLimit++];
  }
}
