/*
 * Qualifies a column node with a relationship to its table; accept dispatches to visitTable.
 */
package dratalix.cassandracloud.adapter.query;

import dratalix.cassandracloud.adapter.metadata.ColumnRef;
import dratalix.cassandracloud.adapter.metadata.TableRelationship;
import dratalix.cassandracloud.sql.DriverException;

/**
 * A column qualified by a reference to its table.
 */
public class TableRef extends Condition
{
	private final TableRelationship source;
	private final Column column;

	public TableRef(TableRelationship source, Column column)
	{
		this.source = source;
		this.column = column;
	}

	public TableRef getTableRef()
	{
		// Returns the node itself.
		return this;
	}

	public TableRelationship getSource()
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
		// Reaches the column reference through the wrapped Column, so a null column fails here.
		return column.getLeft();
	}

	@Override
	public void accept(QueryVisitor visitor) throws DriverException
	{
		visitor.visitTable(this);
	}
}
