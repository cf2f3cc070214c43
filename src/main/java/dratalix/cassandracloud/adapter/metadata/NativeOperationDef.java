package dratalix.cassandracloud.adapter.metadata;

/**
 * A native operation the adapter offers: a name and its parameters.
 */
public class NativeOperationDef
{
	protected String name;
	private ParameterMetadata[] parameters;

	public String getName()
	{
		return name;
	}

	public ParameterMetadata[] getParameters()
	{
		return parameters;
	}

	public void setParameters(ParameterMetadata[] parameters)
	{
		this.parameters = parameters;
	}
}
