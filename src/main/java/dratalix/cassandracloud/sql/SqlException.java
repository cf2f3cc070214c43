package dratalix.cassandracloud.sql;

/**
 * Root of the driver's exceptions: a message with an SQLSTATE and a vendor error code. Unchecked.
 */
public class SqlException extends RuntimeException
{
	private final String sqlState;
	private final int errorCode;

	public SqlException(Throwable cause, String message, String sqlState, int errorCode)
	{
		super(message, cause);
		this.sqlState = sqlState;
		this.errorCode = errorCode;
	}

	public String getSQLState()
	{
		return sqlState;
	}

	public int getErrorCode()
	{
		return errorCode;
	}
}
