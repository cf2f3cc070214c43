package dratalix.cassandracloud.adapter.query;

import java.util.ArrayList;

import dratalix.cassandracloud.adapter.metadata.MetadataSource;
import dratalix.cassandracloud.adapter.metadata.TableRelationship;

/**
 * A node of a query tree: the table it reads, its filter, its child results and the limit the
 * adapter attaches to it.
 */
public class QueryNode
{
	private final MetadataSource source;
	private QueryFilter filter;
	private final ArrayList<QueryResult> children = new ArrayList<QueryResult>();
	private Object limitInfo;
	private boolean noOutput;

	public QueryNode(MetadataSource source)
	{
		this.source = source;
	}

	public MetadataSource getSource()
	{
		return source;
	}

	public QueryFilter getFilter()
	{
		return filter;
	}

	public void setFilter(QueryFilter filter)
	{
		this.filter = filter;
	}

	public int getChildCount()
	{
		return children.size();
	}

	public QueryResult getChild(int index)
	{
		return children.get(index);
	}

	public void addChild(QueryResult child)
	{
		children.add(child);
	}

	public Object getLimitInfo()
	{
		return limitInfo;
	}

	public void setLimitInfo(Object limitInfo)
	{
		this.limitInfo = limitInfo;
	}

	// The limit the result is read with.
	public Object getResultInfo()
	{
		return limitInfo;
	}

	public boolean isNoOutput()
	{
		return noOutput;
	}

	// A reference to the node's table.
	public TableRelationship getMetadata()
	{
		return new TableRelationship(source.getTarget(), 0);
	}
}
