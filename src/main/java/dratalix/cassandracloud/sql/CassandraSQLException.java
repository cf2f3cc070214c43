package dratalix.cassandracloud.sql;

/**
 * A driver error raised while reading a Cassandra result.
 */
public class CassandraSQLException extends DriverException
{
	public CassandraSQLException(Throwable cause, String message, String sqlState, int errorCode)
	{
		super(cause, message, sqlState, errorCode);
	}
}
