/*
 * A node without data of its own; accept dispatches to visitLiteral.
 */
package dratalix.cassandracloud.adapter.query;

import dratalix.cassandracloud.sql.DriverException;

public class Literal extends Condition
{
	@Override
	public void accept(QueryVisitor visitor) throws DriverException
	{
		visitor.visitLiteral(this);
	}
}
