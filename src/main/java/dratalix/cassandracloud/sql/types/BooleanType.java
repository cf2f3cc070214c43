/*
 * Fixed BOOLEAN data type with display size 1 for one type id.
 */
package dratalix.cassandracloud.sql.types;

import java.sql.Types;

public class BooleanType extends DataType
{
	public BooleanType(int typeId)
	{
		super(Types.BOOLEAN, 1, typeId);
	}
}
