package dratalix.cassandracloud.sql;

/**
 * A driver error about the exchange with the server, such as a protocol version mismatch.
 */
public class DriverSQLException extends DriverException
{
	public DriverSQLException(Throwable cause, String message, String sqlState, int errorCode)
	{
		super(cause, message, sqlState, errorCode);
	}
}
