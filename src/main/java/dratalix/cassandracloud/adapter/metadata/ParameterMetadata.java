package dratalix.cassandracloud.adapter.metadata;

/**
 * A parameter of a native operation.
 */
public abstract class ParameterMetadata
{
	protected String name;
	protected int index;

	public String getName()
	{
		return name;
	}

	public abstract int getTypeCode();

	public abstract String getLabel(int value);
}
