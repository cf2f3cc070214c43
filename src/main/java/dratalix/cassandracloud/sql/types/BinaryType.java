/*
 * Binary column data type; the caller supplies the SQL type and size.
 */
package dratalix.cassandracloud.sql.types;

public class BinaryType extends DataType
{
	public BinaryType(int sqlType, int size, int typeId)
	{
		super(sqlType, size, typeId);
	}
}
