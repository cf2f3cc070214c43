package dratalix.cassandracloud.adapter.query;

import dratalix.cassandracloud.adapter.metadata.ColumnRef;
import dratalix.cassandracloud.adapter.metadata.TableMetadata2;
import dratalix.cassandracloud.sql.DriverException;

/**
 * A column qualified by a reference to its table.
 */
public class TableRef extends Condition
{
	private final TableMetadata2 source;
	private final Column column;

	public TableRef(TableMetadata2 source, Column column)
	{
		this.source = source;
		this.column = column;
	}

	public TableRef getTableRef()
	{
		return this;
	}

	public TableMetadata2 getSource()
	{
		return source;
	}

	public Column getColumnRef()
	{
		return column;
	}

	@Override
	public ColumnRef getLeft()
	{
		return column.getLeft();
	}

	@Override
	public void accept(QueryVisitor visitor) throws DriverException
	{
		visitor.visitTable(this);
	}
}
