package dratalix.cassandracloud.adapter.metadata;

/**
 * The table a query node, a mutation or a column reference works on.
 */
public class MetadataSource
{
	private final TableMetadata target;

	public MetadataSource(TableMetadata target)
	{
		this.target = target;
	}

	public TableMetadata getTarget()
	{
		return target;
	}

	public TableMetadata getTableDef()
	{
		return target;
	}

	public TableMetadata getMetadata()
	{
		return target;
	}
}
