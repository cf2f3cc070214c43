package dratalix.cassandracloud.adapter.metadata;

/**
 * A column used by a query or a mutation, with the type code of its values.
 */
public class ColumnRef
{
	private final MetadataSource source;
	private final ColumnMetadata column;
	private final int type;

	public ColumnRef(MetadataSource source, ColumnMetadata column)
	{
		this.source = source;
		this.column = column;
		this.type = column.getDataType();
	}

	public MetadataSource getSource()
	{
		return source;
	}

	public ColumnMetadata getColumn()
	{
		return column;
	}

	public ColumnMetadata getValue()
	{
		return column;
	}

	public int getType()
	{
		return type;
	}
}
