package dratalix.cassandracloud.adapter;

import java.util.HashMap;

import dratalix.cassandracloud.sql.SqlException;

/**
 * Version options of a connection, read like connect options. The full version string identifies
 * the server a schema map belongs to.
 */
public abstract class BaseVersionInfo extends BaseConnectionProperties
{
	protected boolean caseSensitive = true;
	protected String keyCase;
	private boolean connected;

	protected BaseVersionInfo(HashMap<String,String> optionNames, String url, ConnectionOptions options) throws SqlException
	{
		super(optionNames, url, options);
	}

	// Appends the part of the version that does not depend on the server.
	protected void appendBaseVersion(StringBuilder builder)
	{
	}

	public abstract String getBaseVersion();

	public abstract String getFullVersion();


	public void setConnected(boolean connected)
	{
		this.connected = connected;
	}

	// Schema map names are the server's own names.
	public boolean isNativeNames()
	{
		return true;
	}

	// No filter on the names of the schema map.
	public String getNameFilter()
	{
		return null;
	}
}
