/*
 * Wraps a column reference as a query-tree node; getLeft returns it, and accept dispatches to
 * visitColumn.
 */
package dratalix.cassandracloud.adapter.query;

import dratalix.cassandracloud.adapter.metadata.ColumnRef;
import dratalix.cassandracloud.sql.DriverException;

public class Column extends Condition
{
	private final ColumnRef column;

	public Column(ColumnRef column)
	{
		this.column = column;
	}

	@Override
	public ColumnRef getLeft()
	{
		return column;
	}

	@Override
	public void accept(QueryVisitor visitor) throws DriverException
	{
		visitor.visitColumn(this);
	}
}
