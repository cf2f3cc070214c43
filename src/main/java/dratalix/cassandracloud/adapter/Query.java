package dratalix.cassandracloud.adapter;

/**
 * A query the host prepares through the adapter.
 */
public class Query
{
	public enum Type
	{
		SELECT, UPDATE
	}
}
