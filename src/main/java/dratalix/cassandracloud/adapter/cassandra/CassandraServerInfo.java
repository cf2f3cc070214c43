package dratalix.cassandracloud.adapter.cassandra;

import java.util.logging.Level;

import dratalix.cassandracloud.adapter.cassandra.network.Connection;
import dratalix.cassandracloud.sql.SqlException;
import dratalix.cassandracloud.sql.error.DriverErrors;
import dratalix.cassandrautil.LogUtil;

public class CassandraServerInfo 
{

	private static String revision = "$Revision: #5 $";

	// Cassandra version information
	private String versionString = null;		// version string returned by DB
	private long versionNumber = 0L; 						// version number returned by DB
	private String productName = null;  				// product name returned by DB
	private String patchLevel = null;   						// patch level

	public static final int VERSION_INDEX = 0;
	public static final int PRODUCT_NAME_INDEX = 1;
	public static final int PATCH_LEVEL_INDEX = 2;
	
	public CassandraServerInfo()
	{
	
	}

	/*
	 * Return the version string read from the database.
	 */
	public String getVersionString() {
		return this.versionString;
	}
	
	/*
	 * Set the version string read from the database.
	 */
	public void setVersionString(String versionString) {
		// Requires at least two dot-separated numeric parts; "4" alone fails on versionParts[1].
		// Example: "3.11.4" gives 31104, and "4.0" gives 40000.
		this.versionString = versionString;
		// Convert to a long: 9.8.17 = 90817
		String []versionParts = versionString.split("\\.");	
		this.versionNumber = (Integer.parseInt(versionParts[0]) * 10000) + (Integer.parseInt(versionParts[1]) * 100);
		if(versionParts.length > 2)
			this.versionNumber += Integer.parseInt(versionParts[2]);
	}

	/*
	 * Return the version number from the database.
	 */

	public long getVersionNumber() {
		return this.versionNumber;
	}

	/*
	 * Return the product name from the database.
	 */
	public String getProductName() {
		return productName;
	}

	/*
	 * Return the patch level from the database.
	 */

	public String getPatchLevel() {
		return patchLevel;
	}

    public void readFrom(Connection connection) throws SqlException 
    {
    	String[] values = CassandraProtocol.create(connection, null).queryVersions();
    	// Version, product name and patch level are read from the first three columns, so fewer
    	// than three fails here.
    	this.versionString = values[0];
		this.productName = values[1];
		this.patchLevel = values[2];

		int parts[] = CassandraServerInfo.parseVersionParts(this.versionString);
		// Same encoding as setVersionString, but any part that did not parse counts as 0.
		this.versionNumber = (parts[0] * 10000) + (parts[1] * 100) + parts[2];

    }
	
    
	/*
	 * Parse a database version string of the form m.m.m and return its first three numeric parts.
	 */
	static public int [] parseVersionParts(String version) 
    {
		// Parts that are missing or unparsable stay 0, e.g. "3.11" gives {3,11,0}. Parsing stops
		// at the first bad part; the rest stay 0 and the failure is only logged at CONFIG.
		int parts[] = new int[3];
		try 
		{
			int start = 0;
			int dot = 0;
			int length = version.length();
			for (int i=0; i<3; ++i)
			{
				// Once the last part has consumed the string, dot equals length and later
				// iterations are skipped.
				if (dot < length)
				{
					dot = version.indexOf('.', start);
					if (-1 == dot)
						dot = length;
					parts[i] = Integer.parseInt(version.substring(start, dot));
					start = dot + 1;
				}
			}
		}
		catch (Exception e) 
		{
			if (DriverErrors.logger.isLoggable(Level.CONFIG))
			{
				LogUtil.log(Level.CONFIG, DriverErrors.logger, "CassandraServerInfo.parseDatabaseVersionNumber", "Unable to parse: " + version, e);
			}
		}
		return parts;
	}



 
}
