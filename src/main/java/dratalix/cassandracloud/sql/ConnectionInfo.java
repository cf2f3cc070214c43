package dratalix.cassandracloud.sql;

/**
 * Connection-level types of the host.
 */
public interface ConnectionInfo
{
	/**
	 * Callback the host registers on a column set.
	 */
	public interface ConnectionListener
	{
	}
}
