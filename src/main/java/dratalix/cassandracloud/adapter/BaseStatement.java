/*
 * Abstract base for a named host statement: the name is a plain field, while subclasses bind the
 * statement to a Request and a metadata object through initialize or the setters, and supply
 * flush, reset and batch support.
 */
package dratalix.cassandracloud.adapter;

import dratalix.cassandracloud.adapter.metadata.MetadataObject;
import dratalix.cassandracloud.sql.ExecutionOptions;
import dratalix.cassandracloud.sql.SqlException;

/**
 * A named statement of the host.
 */
public abstract class BaseStatement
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

	public abstract MetadataObject getMetadata();

	public abstract void flush() throws SqlException;

	public abstract boolean isBatchSupported();

	public abstract void initialize(Request request, MetadataObject source, String sql, ExecutionOptions options) throws SqlException;

	public abstract void reset() throws SqlException;

	public abstract void setMetadata(MetadataObject source) throws SqlException;

	public abstract void setRequest(Request request) throws SqlException;
}
