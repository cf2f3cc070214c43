package dratalix.cassandracloud.adapter.metadata;

/**
 * Gives the names under which schemas, tables and columns are stored in a schema map file.
 */
public abstract class ColumnBase
{
	protected MetadataDescriptor metadata;

	public void setMetadata(MetadataDescriptor metadata)
	{
		this.metadata = metadata;
	}

	protected abstract String resolveSchemaName(SchemaMetadata schema);

	protected abstract String resolveTableName(TableMetadata table);

	protected abstract String resolveColumnName(ColumnMetadata column);
}
