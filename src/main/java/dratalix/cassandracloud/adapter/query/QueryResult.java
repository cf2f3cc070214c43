/*
 * A query node whose rows are returned. It keeps the selected column references in order, and
 * keeps the requests followed through references.
 */
package dratalix.cassandracloud.adapter.query;

import java.util.ArrayList;

import dratalix.cassandracloud.adapter.metadata.ColumnRef;
import dratalix.cassandracloud.adapter.metadata.MetadataSource;

/**
 * A query node whose rows are returned: the columns it selects and the references it follows.
 */
public class QueryResult extends QueryNode
{
	/**
	 * Callers fill this list directly. For example, the example host adds one ColumnRef per table
	 * column, in table order.
	 */
	public final ArrayList<ColumnRef> columns = new ArrayList<ColumnRef>();
	private final ArrayList<QueryRequest> fields = new ArrayList<QueryRequest>();

	public QueryResult(MetadataSource source)
	{
		super(source);
	}

	public MetadataSource getRequest()
	{
		return getSource();
	}

	public int getColumnCount()
	{
		return columns.size();
	}

	/**
	 * Items are numbered in the order they were added to columns.
	 */
	public ColumnRef getItem(int index)
	{
		return columns.get(index);
	}

	public int getFieldCount()
	{
		return fields.size();
	}

	public QueryRequest getFieldRequest(int index)
	{
		return fields.get(index);
	}
}
