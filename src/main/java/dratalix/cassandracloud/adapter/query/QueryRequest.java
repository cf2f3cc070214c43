package dratalix.cassandracloud.adapter.query;

import dratalix.cassandracloud.adapter.metadata.MetadataSource;

/**
 * A result read through a reference to another table; it is the root of its own tree.
 */
public class QueryRequest extends QueryResult
{
	public QueryRequest(MetadataSource source)
	{
		super(source);
	}

	public QueryNode getRootNode()
	{
		return this;
	}
}
