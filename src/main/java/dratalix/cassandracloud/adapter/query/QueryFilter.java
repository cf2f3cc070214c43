package dratalix.cassandracloud.adapter.query;

/**
 * A condition that can filter the rows of a query node.
 */
public abstract class QueryFilter extends Condition
{
}
