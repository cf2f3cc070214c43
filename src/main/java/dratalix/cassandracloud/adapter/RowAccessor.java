package dratalix.cassandracloud.adapter;

import dratalix.cassandracloud.adapter.metadata.ColumnMetadata;
import dratalix.cassandracloud.adapter.metadata.TableMetadata;
import dratalix.cassandracloud.sql.SqlException;

/**
 * The values of the current row and the columns they belong to.
 */
public interface RowAccessor
{
	public int getColumnCount();

	public int getParameterCount();

	public FieldValue getFieldAt(int index) throws SqlException;

	public ColumnMetadata getColumnDef(int index);

	public TableMetadata getMetadata();

	public Object getValue(int index) throws SqlException;
}
