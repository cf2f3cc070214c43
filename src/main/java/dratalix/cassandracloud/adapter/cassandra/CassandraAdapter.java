/*
 * Builds the Cassandra-specific objects the driver asks for: connection properties, sessions,
 * version info, metadata, cursors, command handlers and column factories. Connection properties
 * and version info are cached in static tables keyed by their configuration or key string, so all
 * adapter instances share them. Each instance owns a logger and a CassandraError bound to that
 * logger, and passes the error helper into the objects it creates. The build id is read once, at
 * class load, from a properties file found through the driver class.
 */
package dratalix.cassandracloud.adapter.cassandra;

import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Logger;

import dratalix.cassandracloud.adapter.BaseAdapter;
import dratalix.cassandracloud.adapter.BaseConnectionInfo;
import dratalix.cassandracloud.adapter.BaseConnectionProperties;
import dratalix.cassandracloud.adapter.BaseStatement;
import dratalix.cassandracloud.adapter.BaseVersionInfo;
import dratalix.cassandracloud.adapter.ColumnSetBase;
import dratalix.cassandracloud.adapter.Request;
import dratalix.cassandracloud.adapter.metadata.MetadataConfig;
import dratalix.cassandracloud.adapter.metadata.MetadataDescriptor;
import dratalix.cassandracloud.adapter.metadata.ColumnBase;
import dratalix.cassandracloud.adapter.metadata.MetadataSource;
import dratalix.cassandracloud.sql.DriverException;
import dratalix.cassandracloud.sql.persist.PersistedSettings;
import dratalix.cassandrautil.PropertyLoader;
import dratalix.cassandrautil.UtilException;
import dratalix.jdbc.cassandra.CassandraDriver;

public class CassandraAdapter extends BaseAdapter
{
	private static String revision = "$Revision: #4 $";

	public static final String PRODUCT_NAME = "Cassandra";
	public static final String FULL_PRODUCT_NAME = "Apache Cassandra";

	/**
	 * Set by the static block; it stays "????" when the property file can't be loaded or has no
	 * buildid entry.
	 */
	public static final String BUILD_ID;
	public static final Integer MAJOR_VERSION = Integer.valueOf( "11" );
	public static final Integer MINOR_VERSION = Integer.valueOf( "0" );

	/**
	 * Entries are only added, never removed, so each key string keeps one shared object for the
	 * life of the class.
	 */
	private static Hashtable<String,CassandraVersionInfo> databases = new Hashtable<String,CassandraVersionInfo>();
	private static Hashtable<String,CassandraConnectionProperties> sessions = new Hashtable<String,CassandraConnectionProperties>();

	private final Logger logger;
	private final CassandraError errors;
	
	static { // Read the internal property file.
		String version = "????";
		try {
			CassandraDriver driver = new CassandraDriver();
			PropertyLoader loader = new PropertyLoader(driver.getClass(), "cassandra.properties");
			Properties properties = loader.load();
			version = properties.getProperty("buildid", version);
		} catch (UtilException e) { /* failure to read will get default */ }
		BUILD_ID = version;
	};

	public CassandraAdapter(String filterClassName)
	{
		// For example, filterClassName "Foo" gives the logger
		// "dratalix.cassandracloud.adapter.Foo".
		logger = Logger.getLogger("dratalix.cassandracloud.adapter." + filterClassName);
		// Built next to the logger because getSession and getDatabase hand it to every object they
		// create.
		errors = new CassandraError(logger); // before anything else which might throw errors
	}
	
	@Override
	public BaseConnectionProperties getSession(String configuration) throws DriverException
	{
		// Hashtable rejects null keys, so null is stored under the empty string and shares that
		// entry.
		if (configuration == null) {
			configuration = "";
		}
		CassandraConnectionProperties properties = sessions.get(configuration);
		if (properties == null) {
			properties = new CassandraConnectionProperties(configuration, errors);
			sessions.put(configuration, properties);
		}
		return properties;
	}

	@Override
	public Request createConnection(BaseConnectionInfo connectScope, BaseConnectionProperties connectProperties, MetadataConfig metadata) throws DriverException
	{
		// The cast needs properties made by getSession; any other BaseConnectionProperties type
		// throws ClassCastException.
		return new CassandraSession(this, connectScope, (CassandraConnectionProperties) connectProperties, metadata);
	}

	@Override
	public BaseVersionInfo getDatabase(String key) throws DriverException
	{
		if (key == null) {
			key = "";
		}
		CassandraVersionInfo database = databases.get(key);
		if (database == null) {
			database = new CassandraVersionInfo(key, errors);
			databases.put(key, database);
		}
		return database;
	}

	@Override
	public MetadataDescriptor createMetadataConnection(MetadataConfig metadata, BaseVersionInfo database) throws DriverException
	{
		return new CassandraMetadata(metadata, this, (CassandraVersionInfo) database);
	}

	@Override
	public ColumnSetBase createCursor(MetadataSource source) throws DriverException
	{
		return new CassandraColumnSet(source);
	}

	@Override
	public BaseStatement createParser() throws DriverException
	{
		return new CassandraCommandHandler();
	}

	public CassandraError getErrors() { return errors; }

	@Override
	public boolean supportsSessions() { return true; }

	@Override
	public ColumnBase createMetadataFactory()
	{
		return new ResolvingColumn();
	}

	@Override
	public String extractSizeSettings(PersistedSettings properties) throws DriverException
	{
		String sizeOptions[] = {"asciisize", "blobsize", "varcharsize", "decimalprecision", "decimalscale", "varintprecision"};
		// Lowercased, so option names match in any case and the returned text is lowercase too.
		String cloudString = properties.getProperty("cloudconnectionstring").toLowerCase();
		int keyStart = -1;
		int keyEnd = -1;
		StringBuffer sizeBuffer = new StringBuffer();
		
		// Output follows the order of sizeOptions, not the string's order. For example,
		// "host=x;blobsize=100;asciisize=50" gives "asciisize=50;blobsize=100".
		for (int i = 0; i < sizeOptions.length; i++) {
			// indexOf takes the first match anywhere in the string, so only the first occurrence
			// of each option is copied.
			keyStart = cloudString.indexOf(sizeOptions[i]);
			if (keyStart != -1) {
				keyEnd = cloudString.indexOf(';', keyStart);
				// The last option has no trailing semicolon, so its value runs to the end of the
				// string.
				if (keyEnd == -1) { //This is the last item in the list
					keyEnd = cloudString.length();
				}
				// The separator goes only between copied entries; with no options found the result
				// is an empty string.
				if (sizeBuffer.length() != 0) {
					sizeBuffer.append(';');
				}
				sizeBuffer.append(cloudString.substring(keyStart, keyEnd));
			}
		}
		
		return (sizeBuffer.toString());
	}
}
