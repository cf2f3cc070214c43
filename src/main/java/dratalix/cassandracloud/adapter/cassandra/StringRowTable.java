/*
 * Fixed in-memory result of string rows. addRow appends rows that have exactly the named column
 * count and tracks the longest value in each column. finalizeWidths gives a width of 4 to any
 * column that never held a non-empty value, and next walks the rows in insertion order starting
 * from rowIndex. Every column reports VARCHAR, zero scale and precision, the tracked width as its
 * display size, and the registry's VARCHAR size as its maximum length.
 */
package dratalix.cassandracloud.adapter.cassandra;

import java.sql.Types;
import java.util.ArrayList;

import dratalix.cassandracloud.adapter.ConnectionHandle;
import dratalix.cassandracloud.sql.DriverException;
import dratalix.cassandracloud.sql.error.DriverErrors;

public class StringRowTable implements ConnectionHandle {
    private final ArrayList<String[]> rows = new ArrayList<String[]>();

    private final String[] columnNames;
    private final int columnCount;
    private final int[] columnWidths;

    int rowIndex;
    String[] currentRow;
    TypeRegistry types;

    StringRowTable(String[] names, TypeRegistry types) {
        columnNames = names;
        columnCount = names.length;
        columnWidths = new int[columnCount];
        this.types = types;
    }

    final void addRow(String[] values) throws DriverException {
        // A row of the wrong length throws driver error 5564 before anything is stored.
        if (values.length != columnCount)
            throw DriverErrors.create(5564);

        // track the widest value of each column
        for (int i = 0; i < columnCount; ++i) {
            String val = values[i];
            // Null values leave the width unchanged; for example, the values "ab" and "abcd" in
            // one column give it width 4.
            if(null != val) {
                int len = val.length();
                if (len >= columnWidths[i])
                    columnWidths[i] = len;
            }
        }

        rows.add(values);
    }

    /**
     * A width set here can still be raised by a later addRow.
     */
    final void finalizeWidths() throws DriverException {
        for (int i = 0; i < columnCount; ++i) {
            if (0 == columnWidths[i])
                columnWidths[i] = 4;
        }
    }

    @Override
    public void afterLast() throws DriverException {
        // Moving rowIndex to the row count makes next return false until rowIndex changes.
        rowIndex = rows.size();
        currentRow = null;
    }

    @Override
    public Object getObject(int columnIndex) throws DriverException {
        // currentRow is null before the first successful next and after afterLast.
        return currentRow[columnIndex];
    }

    @Override
    public int getColumnCount() {
        return columnCount;
    }

    @Override
    public String getColumnName(int columnIndex) {
        return columnNames[columnIndex];
    }

    @Override
    public int getScale(int columnIndex) {
        return 0;
    }

    @Override
    public int getPrecision(int columnIndex) {
        return 0;
    }

    @Override
    public int getDisplaySize(int columnIndex) {
        return columnWidths[columnIndex];
    }

    @Override
    public int getColumnType(int columnIndex) {
        return Types.VARCHAR;
    }

    @Override
    public int getColumnMaxLength(int columnIndex) {
        return types.findType("VARCHAR").getSize();
    }

    @Override
    public boolean next() throws DriverException {
        if (rowIndex >= rows.size())
            return false;

        currentRow = rows.get(rowIndex);
        ++rowIndex;

        return true;
    }

    @Override
    public int getRowCount() {
        return rows.size();
    }
}
