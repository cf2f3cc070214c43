package dratalix.cassandracloud.sql.types;

import java.sql.Types;

/**
 * DATE, TIME or TIMESTAMP with a number of fraction digits. The display size is that of
 * yyyy-mm-dd, hh:mm:ss or yyyy-mm-dd hh:mm:ss, plus a point and the fraction digits.
 */
public class DateTimeType extends DataType
{
	protected final int valueType;
	protected final int scale;

	public DateTimeType(int sqlType, int valueType, int scale, int typeId)
	{
		super(sqlType, displaySize(sqlType, scale), typeId);
		this.valueType = valueType;
		this.scale = scale;
	}

	private static int displaySize(int sqlType, int scale)
	{
		int fraction = scale > 0 ? scale + 1 : 0;
		switch (sqlType)
		{
		case Types.DATE:
			return 10;
		case Types.TIME:
			return 8 + fraction;
		default:
			return 19 + fraction;
		}
	}
}
