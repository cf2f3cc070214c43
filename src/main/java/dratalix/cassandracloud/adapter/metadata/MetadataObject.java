package dratalix.cassandracloud.adapter.metadata;

import dratalix.cassandracloud.sql.SqlException;

/**
 * A named object of the schema map: a table or a column set.
 */
public abstract class MetadataObject
{
	protected String name;

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public abstract int findColumnIndex(String name) throws SqlException;

	public abstract String getCatalog();

	public abstract MetadataDescriptor getDescriptor();
}
