package dratalix.cassandracloud.sql.types;

public class NumericType extends DataType
{
	protected final int scale;

	// size is the number of digits
	public NumericType(int sqlType, int size, int scale, int typeId)
	{
		super(sqlType, size, typeId);
		this.scale = scale;
	}
}
