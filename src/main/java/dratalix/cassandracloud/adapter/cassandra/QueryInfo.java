package dratalix.cassandracloud.adapter.cassandra;

/**
 * The skip and take of a query node; -1 means not set.
 */
public class QueryInfo
{
	private int skipCount = -1;
	private int totalRows = -1;

	void setRange(int skip, int take)
	{
		skipCount = skip;
		totalRows = take;
	}

	int getSkipCount()
	{
		return skipCount;
	}

	int getTotalRows()
	{
		return totalRows;
	}
}
