package dratalix.cassandracloud.adapter.metadata;

/**
 * The host's holder of the schema map of a connection: the loaded metadata and the version string
 * of the server it was read from.
 */
public class MetadataConfig
{
	private MetadataDescriptor metadata;
	private String version;

	public MetadataDescriptor getMetadata()
	{
		return metadata;
	}

	public void setMetadata(MetadataDescriptor metadata)
	{
		this.metadata = metadata;
	}

	public String getVersion()
	{
		return version;
	}

	public void setVersion(String version)
	{
		this.version = version;
	}
}
