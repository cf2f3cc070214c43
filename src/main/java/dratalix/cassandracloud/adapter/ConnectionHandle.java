/*
 * Interface for the row table that Request.executeNative returns: next steps through the rows,
 * getObject reads a column of the current row, and the remaining methods describe each column.
 */
package dratalix.cassandracloud.adapter;

import dratalix.cassandracloud.sql.DriverException;

/**
 * A table of result rows with its column descriptions.
 */
public interface ConnectionHandle
{
	public boolean next() throws DriverException;

	public void afterLast() throws DriverException;

	public Object getObject(int column) throws DriverException;

	public int getRowCount();

	public int getColumnCount();

	public String getColumnName(int column);

	public int getColumnType(int column);

	public int getScale(int column);

	public int getPrecision(int column);

	public int getDisplaySize(int column);

	public int getColumnMaxLength(int column);
}
