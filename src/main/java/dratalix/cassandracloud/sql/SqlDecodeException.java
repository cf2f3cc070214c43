package dratalix.cassandracloud.sql;

/**
 * A value that could not be decoded.
 */
public class SqlDecodeException extends SqlException
{
	public SqlDecodeException(Throwable cause, String message, String sqlState, int errorCode)
	{
		super(cause, message, sqlState, errorCode);
	}
}
