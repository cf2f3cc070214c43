/*
 * Character data type that also keeps the shared TypeContext it was given.
 */
package dratalix.cassandracloud.sql.types;

public class CharacterType extends DataType
{
	protected final TypeContext context;

	public CharacterType(TypeContext context, int sqlType, int size, int typeId)
	{
		super(sqlType, size, typeId);
		this.context = context;
	}
}
