/*
 * A node without data of its own; accept calls visitLimit.
 */
package dratalix.cassandracloud.adapter.query;

import dratalix.cassandracloud.sql.DriverException;

public class Limit extends Condition
{
	@Override
	public void accept(QueryVisitor visitor) throws DriverException
	{
		visitor.visitLimit(this);
	}
}
