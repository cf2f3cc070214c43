package dratalix.cassandracloud.sql.map;

import java.sql.Types;

/**
 * Maps the adapter's type codes to java.sql.Types. The codes are java.sql.Types values except
 * BIGINT_CODE.
 */
public final class SqlTypeMap
{
	public static final int BIGINT_CODE = 25;

	public static int toSqlType(int typeCode)
	{
		return BIGINT_CODE == typeCode ? Types.BIGINT : typeCode;
	}
}
