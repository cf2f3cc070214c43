package dratalix.cassandracloud.adapter;

import java.util.Calendar;

import dratalix.cassandracloud.adapter.metadata.MetadataConfig;

/**
 * The host's scope of one connection: the SQL statement it is running, its commands (such as
 * "refresh schema NAME"), its calendar, and the holder of the connection's schema map.
 */
public abstract class BaseConnectionInfo
{
	private final MetadataConfig metadata;
	private final Calendar calendar = Calendar.getInstance();

	protected BaseConnectionInfo(MetadataConfig metadata)
	{
		this.metadata = metadata;
	}

	public MetadataConfig getMetadata()
	{
		return metadata;
	}

	public Calendar getCalendar()
	{
		return calendar;
	}

	// The SQL text of the statement being run.
	public abstract String getSql();

	// Runs a host command.
	public abstract void execute(String command);
}
