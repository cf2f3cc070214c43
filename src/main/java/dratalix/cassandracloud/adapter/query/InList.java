package dratalix.cassandracloud.adapter.query;

import dratalix.cassandracloud.adapter.Request;
import dratalix.cassandracloud.adapter.metadata.ColumnRef;
import dratalix.cassandracloud.sql.DriverException;

/**
 * column IN (values)
 */
public class InList extends QueryFilter
{
	private final Condition condition;
	private final Object[] values;

	public InList(Condition condition, Object[] values)
	{
		this.condition = condition;
		this.values = values;
	}

	public Condition getCondition()
	{
		return condition;
	}

	@Override
	public ColumnRef getLeft()
	{
		return condition.getLeft();
	}

	@Override
	public int getOperator()
	{
		return 30;
	}

	public Object[] getValues(Request request, int valueIndex)
	{
		return values;
	}

	@Override
	public void accept(QueryVisitor visitor) throws DriverException
	{
		visitor.visitInList(this);
	}
}
