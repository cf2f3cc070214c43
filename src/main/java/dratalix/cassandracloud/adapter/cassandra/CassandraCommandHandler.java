/*
 * Supplies a statement for commands that need no work. initialize, setRequest, setMetadata, reset
 * and flush all return at once, it reports null metadata, and it declines batching.
 */
package dratalix.cassandracloud.adapter.cassandra;

import dratalix.cassandracloud.adapter.BaseStatement;
import dratalix.cassandracloud.adapter.Request;
import dratalix.cassandracloud.adapter.metadata.MetadataObject;
import dratalix.cassandracloud.sql.ExecutionOptions;
import dratalix.cassandracloud.sql.SqlException;

/**
 * A statement whose operations do nothing.
 */
public class CassandraCommandHandler extends BaseStatement
{
	private static String revision = "$Revision: #2 $";

	@Override
	public MetadataObject getMetadata() 
	{
		// Code that reads metadata from this statement gets null and must handle it.
		return null;
	}

	@Override
	public void flush() throws SqlException 
	{
		
	}

	@Override
	public boolean isBatchSupported() 
	{
		return false;
	}

	@Override
	public void initialize(Request request, MetadataObject source, String sql,
			ExecutionOptions options) throws SqlException 
	{
		
	}

	@Override
	public void reset() throws SqlException 
	{
		
	}

	@Override
	public void setMetadata(MetadataObject source) throws SqlException 
	{
		
	}

	@Override
	public void setRequest(Request request) throws SqlException 
	{
		
	}
}
