package dratalix.cassandracloud.sql.types;

/**
 * Shared context of the character types.
 */
public final class TypeContext
{
	private static final TypeContext INSTANCE = new TypeContext();

	private TypeContext()
	{
	}

	public static TypeContext getInstance()
	{
		return INSTANCE;
	}
}
