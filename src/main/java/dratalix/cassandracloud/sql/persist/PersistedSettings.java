package dratalix.cassandracloud.sql.persist;

import java.util.Properties;

/**
 * Settings the host saved for a data source, such as its cloudconnectionstring.
 */
public class PersistedSettings
{
	private final Properties properties;

	public PersistedSettings(Properties properties)
	{
		this.properties = properties;
	}

	public String getProperty(String name)
	{
		return properties.getProperty(name);
	}
}
