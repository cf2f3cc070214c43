package dratalix.cassandracloud.adapter.cassandra;

import dratalix.cassandracloud.adapter.ColumnSetBase;
import dratalix.cassandracloud.adapter.metadata.MetadataDescriptor;
import dratalix.cassandracloud.adapter.metadata.MetadataSource;

/*
 * Column set whose descriptor comes from a metadata source.
 */
public class CassandraColumnSet extends ColumnSetBase
{
	private static String revision = "$Revision: #1 $";	

	private MetadataSource source;

	/**
	 * The source must be non-null, since getDescriptor reads through it on every call.
	 */
	public CassandraColumnSet(MetadataSource source)
	{
		this.source = source;
	}
		
	@Override
	public String getCatalog()
	{
		// Column sets of this kind never report a catalog.
		return null;
	}


	// the descriptor is taken from the source's metadata
	@Override
	public MetadataDescriptor getDescriptor()
	{
		return source.getMetadata().getDescriptor();
	}


}
