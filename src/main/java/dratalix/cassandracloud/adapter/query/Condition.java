package dratalix.cassandracloud.adapter.query;

import dratalix.cassandracloud.adapter.Request;
import dratalix.cassandracloud.adapter.metadata.ColumnRef;
import dratalix.cassandracloud.sql.DriverException;

/**
 * A node of a query tree. Operators: 21 =, 22 >=, 23 >, 24 <, 25 <=, 30 IN; 0 for a node that
 * compares nothing.
 */
public abstract class Condition
{
	public abstract void accept(QueryVisitor visitor) throws DriverException;

	public int getOperator()
	{
		return 0;
	}

	// The column the node is about, or null.
	public ColumnRef getLeft()
	{
		return null;
	}

	// True when the node does not depend on the rows.
	public boolean isConstant(Request request)
	{
		return false;
	}
}
