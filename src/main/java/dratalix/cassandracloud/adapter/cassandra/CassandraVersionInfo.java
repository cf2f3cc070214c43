/*
 * Reads the protocol and database version options from a connect URL and builds version strings
 * from them. The constructor registers both keys, loads them, and builds the base version text
 * once through appendBaseVersion. getFullVersion and buildVersionString then append a key=value;
 * pair for each version that is not null.
 */
package dratalix.cassandracloud.adapter.cassandra;

import java.util.HashMap;

import dratalix.cassandracloud.adapter.BaseVersionInfo;
import dratalix.cassandracloud.adapter.ConnectionOptions;
import dratalix.cassandracloud.sql.SqlException;

public class CassandraVersionInfo extends BaseVersionInfo
{
	private static String revision = "$Revision: #5 $";

	static final String PROTOCOL_VERSION_KEY = "protocolversion";
	static final String DATABASE_VERSION_KEY = "databaseversion";

	private String baseVersion;
	private String protocolVersion;
	private String databaseVersion;

	/**
	 * The static block fills this map with the base option names plus the two version keys before
	 * any constructor passes it to the base class.
	 */
	static HashMap<String,String> VERSION_OPTIONS = new HashMap<String,String>();

	static
	{
		initOptionNames(VERSION_OPTIONS);
		addOptionName(VERSION_OPTIONS, PROTOCOL_VERSION_KEY);
		addOptionName(VERSION_OPTIONS, DATABASE_VERSION_KEY);
	}
	
    protected CassandraVersionInfo(String url, ConnectionOptions options) throws SqlException
    {
        super(VERSION_OPTIONS, url, options);

		// Set case attributes of a standard version string.
		caseSensitive = false;
		keyCase = "lower";
		
		// Get version information from connect options.
		loadOptions();
		
		StringBuilder builder = new StringBuilder();
		// The base text is fixed here; later calls only append to a copy of it.
		appendBaseVersion(builder);
		baseVersion = builder.toString();
    }

	@Override
    protected void loadOptions() throws SqlException
    {
		super.loadOptions();
		// Both default to null, which the string builders below treat as absent.
		protocolVersion = getStringProperty(PROTOCOL_VERSION_KEY, null);
		databaseVersion = getStringProperty(DATABASE_VERSION_KEY, null);
    }

    @Override
	protected void appendBaseVersion(StringBuilder builder)
    {
		super.appendBaseVersion(builder);
    }

	@Override
	public String getBaseVersion()
	{
		return baseVersion;
	}

	@Override
	public String getFullVersion()
	{
		// With base text B, protocol version 4 and no database version, the result is
		// Bprotocolversion=4;. The protocol pair always comes before the database pair.
		StringBuilder builder = new StringBuilder(baseVersion);
		if (null != protocolVersion)
		{
			builder.append(PROTOCOL_VERSION_KEY);
			builder.append("=");
			builder.append(protocolVersion);
			builder.append(";");
		}

		if (null != databaseVersion)
		{
			builder.append(DATABASE_VERSION_KEY);
			builder.append("=");
			builder.append(databaseVersion);
			builder.append(";");
		}
		return builder.toString();
	}

	public String getProtocolVersion()
	{
		return protocolVersion;
	}

	public String getDatabaseVersion()
	{
		return databaseVersion;
	}

	/**
	 * Builds a version string from the base version and the given protocol and database versions.
	 *
	 * @return The version string; null arguments are left out.
	 */
	public String buildVersionString(String protocolVersion, String databaseVersion)
	{
		// Works like getFullVersion but takes the versions as arguments and ignores the loaded
		// fields. Passing null for both returns only the base version.
		StringBuilder builder = new StringBuilder(baseVersion);
		if (null != protocolVersion)
		{
			builder.append(PROTOCOL_VERSION_KEY);
			builder.append("=");
			builder.append(protocolVersion);
			builder.append(";");
		}

		if (null != databaseVersion)
		{
			builder.append(DATABASE_VERSION_KEY);
			builder.append("=");
			builder.append(databaseVersion);
			builder.append(";");
		}
		return builder.toString();
	}

}
