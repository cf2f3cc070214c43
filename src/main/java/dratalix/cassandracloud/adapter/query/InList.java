/*
 * An IN comparison: it stores the whole value array and passes operator code 30.
 */
package dratalix.cassandracloud.adapter.query;

import dratalix.cassandracloud.adapter.Request;
import dratalix.cassandracloud.sql.DriverException;

/**
 * column IN (values)
 */
public class InList extends Comparison
{
	public InList(Condition condition, Object[] values)
	{
		super(condition, 30, values);
	}

	public Object[] getValues(Request request, int valueIndex)
	{
		// Casts the stored value back to the array the constructor was given.
		return (Object[]) getValue(request, valueIndex);
	}

	@Override
	public void accept(QueryVisitor visitor) throws DriverException
	{
		visitor.visitInList(this);
	}
}
