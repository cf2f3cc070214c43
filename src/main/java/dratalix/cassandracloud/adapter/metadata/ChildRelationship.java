package dratalix.cassandracloud.adapter.metadata;

/**
 * A reference from a table to one of its child tables.
 */
public class ChildRelationship extends TableRelationship
{
	private boolean required;

	public ChildRelationship(TableMetadata owner, int columnCount)
	{
		super(owner, columnCount);
	}

	public void setRequired(boolean required)
	{
		this.required = required;
	}
}
