/*
 * Pairs a condition with an operator code and a value. The column comes from the wrapped
 * condition, and visitors receive it through visitComparison.
 */
package dratalix.cassandracloud.adapter.query;

import dratalix.cassandracloud.adapter.Request;
import dratalix.cassandracloud.adapter.metadata.ColumnRef;
import dratalix.cassandracloud.sql.DriverException;

/**
 * column operator value
 */
public class Comparison extends QueryFilter
{
	private final Condition condition;
	private final int operator;
	private final Object value;

	public Comparison(Condition condition, int operator, Object value)
	{
		this.condition = condition;
		this.operator = operator;
		this.value = value;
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
		return operator;
	}

	/**
	 * Ignores the request and the index and returns the constructor's value. For InList, this
	 * value is the whole array.
	 */
	public Object getValue(Request request, int valueIndex)
	{
		return value;
	}

	@Override
	public void accept(QueryVisitor visitor) throws DriverException
	{
		visitor.visitComparison(this);
	}
}
