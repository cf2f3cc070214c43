/*
 * A node without data of its own; accept calls visitOrder.
 */
package dratalix.cassandracloud.adapter.query;

import dratalix.cassandracloud.sql.DriverException;

public class Order extends Condition
{
	@Override
	public void accept(QueryVisitor visitor) throws DriverException
	{
		visitor.visitOrder(this);
	}
}
