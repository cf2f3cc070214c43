package dratalix.cassandracloud.adapter;

import dratalix.cassandracloud.sql.DriverException;

/**
 * Gives the version information of a version key.
 */
public interface AdapterFactory
{
	public BaseVersionInfo getDatabase(String key) throws DriverException;
}
