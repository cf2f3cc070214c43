package dratalix.cassandracloud.adapter;

import dratalix.cassandracloud.sql.DriverException;

/**
 * Rows read one at a time.
 */
public interface RowCursor extends RowAccessor
{
	public boolean next() throws DriverException;

	public void close() throws DriverException;
}
