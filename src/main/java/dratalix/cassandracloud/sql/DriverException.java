package dratalix.cassandracloud.sql;

/**
 * An error raised by the driver or reported by the server.
 */
public class DriverException extends SqlException
{
	public DriverException(Throwable cause, String message, String sqlState, int errorCode)
	{
		super(cause, message, sqlState, errorCode);
	}

	// The message is taken from the cause.
	public DriverException(Throwable cause, String sqlState, int errorCode)
	{
		super(cause, cause == null ? null : cause.getMessage(), sqlState, errorCode);
	}
}
