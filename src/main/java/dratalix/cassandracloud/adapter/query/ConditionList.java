/*
 * Joins conditions with AND. Its accept calls appendWhere rather than a visit method.
 */
package dratalix.cassandracloud.adapter.query;

import java.util.ArrayList;
import java.util.Arrays;

import dratalix.cassandracloud.sql.DriverException;

/**
 * Conditions that all hold (AND).
 */
public class ConditionList extends QueryFilter
{
	private final ArrayList<Condition> conditions;

	public ConditionList(Condition... conditions)
	{
		// Copies the varargs into a separate list, so later writes to the caller's array do not
		// change it.
		this.conditions = new ArrayList<Condition>(Arrays.asList(conditions));
	}

	public int size()
	{
		return conditions.size();
	}

	public Condition getCondition(int index)
	{
		return conditions.get(index);
	}

	@Override
	public void accept(QueryVisitor visitor) throws DriverException
	{
		visitor.appendWhere(this);
	}
}
