package dratalix.cassandracloud.adapter;

import dratalix.cassandracloud.sql.DriverException;
import dratalix.cassandracloud.sql.types.TypeMap;

/**
 * A cursor with child cursors for the nested results of its rows.
 */
public interface ColumnDescriptor extends RowCursor
{
	public int getChildCount();

	public ColumnDescriptor getChild(int index) throws DriverException;

	public boolean wasNull() throws DriverException;

	public long getLongValue() throws DriverException;

	public Object getObject(String typeName, TypeMap map) throws DriverException;
}
