/*
 * Reads the Cassandra connect options from a URL and an option set, checks them, and exposes them
 * through typed getters. The static block registers every recognised option name in OPTION_NAMES,
 * which the constructor passes to the base class. loadOptions then reads each value with its
 * default, parses the authentication method and the consistency levels, and throws on sizes or
 * precisions outside their allowed ranges. After loading, the constructor builds the
 * server-and-port connection string. The certificate validation flag is parsed from its raw option
 * text only when it is first requested.
 */
package dratalix.cassandracloud.adapter.cassandra;

import java.util.HashMap;

import dratalix.cassandracloud.adapter.BaseConnectionProperties;
import dratalix.cassandracloud.adapter.ConnectionOptions;
import dratalix.cassandracloud.sql.SqlException;
import dratalix.jdbc.cassandrabase.NetworkConnection;

public class CassandraConnectionProperties extends BaseConnectionProperties
{
	private static String revision = "$Revision: #19 $";

	public static final String DRIVER_NAME = "cassandra";

	public static final int DEFAULT_PORT = 9042;

	public static final String SERVER_NAME_OPTION = "servername";
	public static final String PORT_NUMBER_OPTION = "portnumber";
	public static final String TCP_SOCKET_LINGER_OPTION = "tcpsocketlinger";
	public static final String KEYSPACE_NAME_OPTION = "keyspacename";
	public static final String USER_ID_OPTION = "userid";
	public static final String PASSWORD_OPTION = "password";
	public static final String DATABASE_NAME_OPTION = "databasename";
	public static final String ENABLE_TEST_PROCS_OPTION = "enabletestprocs";

	public static final int DEFAULT_FETCH_SIZE = 10000;	// default native fetch size
	public static final String NATIVE_FETCH_SIZE_OPTION = "nativefetchsize";

	/*
	 * System connectivity options.
	 */
	public static final String SYSTEM_KEYSPACE = "system";
	/**
	 * Default for both the read and the write consistency options, turned into a level code by
	 * CassandraProtocol in loadOptions.
	 */
	public static final String DEFAULT_CONSISTENCY = "quorum";
	public static final short QUORUM_LEVEL_CODE = 0x0004;
	public static final String QUORUM_NAME = "quorum";
	public static final String READ_CONSISTENCY_OPTION = "readconsistency";
	public static final String WRITE_CONSISTENCY_OPTION = "writeconsistency";


	/**
	 * Registered option names. The static block fills this map once, and it is passed to the base
	 * constructor together with the URL and the options.
	 */
	static HashMap<String,String> OPTION_NAMES = new HashMap<String,String>();

	// Authentication method option
	public static final String AUTHENTICATION_METHOD_OPTION = "authenticationmethod";

	// Authentication method choice strings
	public static final String AUTH_NONE = "none";
	public static final String AUTH_USER_ID_PASSWORD = "useridpassword";
	public static final String AUTH_KERBEROS = "kerberos";
	
	// Authentication method choice codes
	public static final int INVALID_CODE = -1;
	/**
	 * Codes that parseAuthMethod returns; it never returns INVALID_CODE.
	 */
	public static final int AUTH_NONE_CODE = 0;
	public static final int AUTH_USER_ID_PASSWORD_CODE = 1;
	public static final int AUTH_KERBEROS_CODE = 2;	

	/*
	 * Cassandra Datatypes.
	 */
	public static final String ASCII_SIZE_OPTION = "asciisize";
	/**
	 * Used by loadOptions when the size options are absent; any value given instead must be at
	 * least 1.
	 */
	public static final int DEFAULT_ASCII_SIZE = 2000000000;
	public static final String BLOB_SIZE_OPTION = "blobsize";
	public static final int DEFAULT_BLOB_SIZE = 2147483647;
	public static final String VARCHAR_SIZE_OPTION = "varcharsize";
	public static final int DEFAULT_VARCHAR_SIZE = 2147483647;

	public static final String DECIMAL_PRECISION_OPTION = "decimalprecision";
	public static final int DEFAULT_DECIMAL_PRECISION = 38;
	public static final String DECIMAL_SCALE_OPTION = "decimalscale";
	public static final int DEFAULT_DECIMAL_SCALE = 10;
	public static final String VARINT_PRECISION_OPTION = "varintprecision";
	public static final int DEFAULT_VARINT_PRECISION = 100;

	// ENCRYPTION / SSL options
	public static final String ENCRYPTION_METHOD_OPTION = "encryptionmethod";  
	public static final String VALIDATE_SERVER_CERTIFICATE_OPTION = "validateservercertificate";  
	public static final String TRUSTSTORE_OPTION = "truststore";  
	public static final String TRUSTSTORE_PASSWORD_OPTION = "truststorepassword";  
	public static final String KEYSTORE_OPTION = "keystore";  
	public static final String KEYSTORE_PASSWORD_OPTION = "keystorepassword";  
	public static final String KEY_PASSWORD_OPTION = "keypassword";
	public static final String HOSTNAME_IN_CERTIFICATE_OPTION = "hostnameincertificate";
	
	/**
	 * Runs once when the class loads, so OPTION_NAMES is complete before the first constructor
	 * passes it on. The two mixed-case names are lowercased to match the lowercase form of the
	 * other option constants.
	 */
	static
	{
		initOptionNames(OPTION_NAMES);
		addOptionName(OPTION_NAMES, PASSWORD_OPTION);
		addOptionName(OPTION_NAMES, USER_ID_OPTION);
		addOptionName(OPTION_NAMES, SERVER_NAME_OPTION);
		addOptionName(OPTION_NAMES, PORT_NUMBER_OPTION);
		addOptionName(OPTION_NAMES, DATABASE_NAME_OPTION);
		addOptionName(OPTION_NAMES, TCP_SOCKET_LINGER_OPTION);
		addOptionName(OPTION_NAMES, ENABLE_TEST_PROCS_OPTION);
		addOptionName(OPTION_NAMES, KEYSPACE_NAME_OPTION);
		addOptionName(OPTION_NAMES, AUTHENTICATION_METHOD_OPTION);
		addOptionName(OPTION_NAMES, READ_CONSISTENCY_OPTION);
		addOptionName(OPTION_NAMES, WRITE_CONSISTENCY_OPTION);
		addOptionName(OPTION_NAMES, NATIVE_FETCH_SIZE_OPTION);
		addOptionName(OPTION_NAMES, ASCII_SIZE_OPTION);
		addOptionName(OPTION_NAMES, BLOB_SIZE_OPTION);
		addOptionName(OPTION_NAMES, VARCHAR_SIZE_OPTION);
		addOptionName(OPTION_NAMES, DECIMAL_PRECISION_OPTION);
		addOptionName(OPTION_NAMES, DECIMAL_SCALE_OPTION);
		addOptionName(OPTION_NAMES, VARINT_PRECISION_OPTION);
		addOptionName(OPTION_NAMES, "servicePrincipalName".toLowerCase());
		addOptionName(OPTION_NAMES, "loginConfigName".toLowerCase());
		addOptionName(OPTION_NAMES, "schemamap");
		addOptionName(OPTION_NAMES, ENCRYPTION_METHOD_OPTION);
		addOptionName(OPTION_NAMES, VALIDATE_SERVER_CERTIFICATE_OPTION);  
		addOptionName(OPTION_NAMES, TRUSTSTORE_OPTION);  
		addOptionName(OPTION_NAMES, TRUSTSTORE_PASSWORD_OPTION);  
		addOptionName(OPTION_NAMES, KEYSTORE_OPTION);  
		addOptionName(OPTION_NAMES, KEYSTORE_PASSWORD_OPTION);  
		addOptionName(OPTION_NAMES, KEY_PASSWORD_OPTION);
		addOptionName(OPTION_NAMES, HOSTNAME_IN_CERTIFICATE_OPTION);
	}

	private String password;
	private String userId;
	private String databaseName;
	private String schemaMap;
	private int enableTestProcs;
	private String serverName;
	private int portNumber;
	private int tcpSocketLinger;
	private int retryCount;
	/**
	 * Starts as the user-id/password code; loadOptions replaces it with the code parsed from the
	 * authenticationmethod option.
	 */
	private int authMethodCode = AUTH_USER_ID_PASSWORD_CODE;

	// Default authentication method choice.
	String authenticationMethod = AUTH_USER_ID_PASSWORD;

	// native fetch size
	private int nativeFetchSize;

	// read and write consistency levels
	private short readConsistency;
	private short writeConsistency;

	// Datatype sizes/precisions as can be used by the SQL/adapter level
	private int asciiSize;
	private int blobSize;
	private int varcharSize;
	private int decimalPrecision;
	private int decimalScale;
	private int varintPrecision;
	
	/**
	 * The service principal name for the Cassandra service.
	 */
	private String servicePrincipalName = null;
	
	/**
	 * The name of the "entry" in the login.config file to use during the
	 * login process.
	 */
	private String loginConfigName = null;
	
	/**
	 * encryptionMethod: indicates if we can use SSL or not.
	 */
    private String encryptionMethod;

    /**
     * Cached result of getValidateCertificate; it stays null until the first call parses
     * validateCertificateOption.
     */
    private Boolean validateCertificate;
    private String validateCertificateOption;
    private String trustStore;
    private String trustStorePassword;
    private String keyStore;
    private String keyStorePassword;
    private String keyPassword;
    private String hostnameInCertificate;

	private String keyspaceName;

	private String connectionString;

	/**
	 * loadOptions must run before the connection string is built, because the string reads
	 * serverName and portNumber. With servername db1 and no port option, the stored string is
	 * servername=db1;portnumber=9042;.
	 */
	protected CassandraConnectionProperties(String url, ConnectionOptions options) throws SqlException
	{
		super(OPTION_NAMES, url, options);
		loadOptions();

		// init connection string
		StringBuilder builder = new StringBuilder();
		builder.append(SERVER_NAME_OPTION);
		builder.append("=");
		builder.append(serverName);
		builder.append(";");

		builder.append(PORT_NUMBER_OPTION);
		builder.append("=");
		builder.append(portNumber);
		builder.append(";");

		connectionString = builder.toString();

		builder.append(";");
		builder.append(password);
	}


	@Override
	protected void loadOptions() throws SqlException
	{
		// Base options load first. Each value below falls back to the given default, for example
		// portnumber to 9042 and tcpsocketlinger to -1.
		super.loadOptions();

		password = getStringProperty(PASSWORD_OPTION, "");
		userId = getStringProperty(USER_ID_OPTION, "");
		serverName = getStringProperty(SERVER_NAME_OPTION, "");
		portNumber = getIntProperty(PORT_NUMBER_OPTION, DEFAULT_PORT);
		databaseName = getStringProperty(DATABASE_NAME_OPTION, "");
		tcpSocketLinger = getIntProperty(TCP_SOCKET_LINGER_OPTION, -1);
		keyspaceName = getStringProperty(KEYSPACE_NAME_OPTION, "");
		schemaMap = getStringProperty("schemamap", "");

		enableTestProcs = getIntProperty(ENABLE_TEST_PROCS_OPTION, 0);

		authenticationMethod = getStringProperty(AUTHENTICATION_METHOD_OPTION, AUTH_USER_ID_PASSWORD);
		// The code is parsed from the text just read. Unrecognised text stays in
		// authenticationMethod, while authMethodCode falls back to user-id/password.
		authMethodCode = parseAuthMethod(authenticationMethod);

		servicePrincipalName = getStringProperty("servicePrincipalName", "");
		loginConfigName = getStringProperty("loginConfigName", "JDBC_DRIVER_01");

		// Both levels default to quorum and are stored as the short codes that
		// CassandraProtocol.parseConsistency returns.
		readConsistency = CassandraProtocol.parseConsistency(getStringProperty(READ_CONSISTENCY_OPTION, DEFAULT_CONSISTENCY));
		writeConsistency = CassandraProtocol.parseConsistency(getStringProperty(WRITE_CONSISTENCY_OPTION, DEFAULT_CONSISTENCY));

		nativeFetchSize = getIntProperty(NATIVE_FETCH_SIZE_OPTION, DEFAULT_FETCH_SIZE);
		// Zero is accepted. Only a negative fetch size fails, reported as outside the range 0 to
		// Integer.MAX_VALUE.
		if (nativeFetchSize < 0)
			throw validator.rangeError(NATIVE_FETCH_SIZE_OPTION, 0, Integer.MAX_VALUE);

		// cassandra (cql) data limits
		asciiSize = getIntProperty(ASCII_SIZE_OPTION, DEFAULT_ASCII_SIZE);
		// Each size limit must be at least 1. Zero or a negative value throws the validator's
		// positive-value error naming the option.
		if (asciiSize<=0)
			throw validator.positiveError(ASCII_SIZE_OPTION);
		blobSize = getIntProperty(BLOB_SIZE_OPTION, DEFAULT_BLOB_SIZE);
		if (blobSize<=0)
			throw validator.positiveError(BLOB_SIZE_OPTION);
		varcharSize = getIntProperty(VARCHAR_SIZE_OPTION, DEFAULT_VARCHAR_SIZE);
		if (varcharSize<=0)
			throw validator.positiveError(VARCHAR_SIZE_OPTION);

		decimalPrecision = getIntProperty(DECIMAL_PRECISION_OPTION, DEFAULT_DECIMAL_PRECISION);
		decimalScale = getIntProperty(DECIMAL_SCALE_OPTION, DEFAULT_DECIMAL_SCALE);
		varintPrecision = getIntProperty(VARINT_PRECISION_OPTION, DEFAULT_VARINT_PRECISION);

		// precisions must be positive, scale must not be negative
		if (varintPrecision <=0)
			throw validator.positiveError(VARINT_PRECISION_OPTION);
		if (decimalPrecision <=0)
			throw validator.positiveError(DECIMAL_PRECISION_OPTION);
		// A negative scale is reported with the same positive-value error as the others, but a
		// scale of zero passes.
		if (decimalScale < 0)
			throw validator.positiveError(DECIMAL_SCALE_OPTION);
		// Runs after the single-value checks, so precision and scale are each valid by this point.
		// For example, precision 5 with scale 10 fails, while 10 with 10 passes.
		if (decimalPrecision < decimalScale)
			throw new SqlException(null, "The 'decimalprecision' connect option cannot be set to a value which is less than the 'decimalscale' connect option.", "HY000",0);

		// SSL Properties
		encryptionMethod = getStringProperty(ENCRYPTION_METHOD_OPTION, "");
        // Kept as raw text; getValidateCertificate turns it into a Boolean on demand.
        validateCertificateOption = getStringProperty(VALIDATE_SERVER_CERTIFICATE_OPTION, "");
        trustStore = getStringProperty(TRUSTSTORE_OPTION, "");
        trustStorePassword = getStringProperty(TRUSTSTORE_PASSWORD_OPTION, "");
        keyStore = getStringProperty(KEYSTORE_OPTION, "");
        keyStorePassword = getStringProperty(KEYSTORE_PASSWORD_OPTION, "");
        keyPassword = getStringProperty(KEY_PASSWORD_OPTION, "");
        hostnameInCertificate = getStringProperty(HOSTNAME_IN_CERTIFICATE_OPTION, "");
	}

	public String getEncryptionMethod()
	{
		return encryptionMethod;
	}

	public void setEncryptionMethod(String encryptionMethod)
	{
		this.encryptionMethod = encryptionMethod;
	}

	/**
	 * Parses once and then caches. An empty option gives true. Otherwise Boolean.parseBoolean
	 * decides, so only true in any letter case gives true, and other text such as yes gives false.
	 * Once the value is cached, changing validateCertificateOption has no effect until
	 * setValidateCertificate replaces the cached value or sets it to null.
	 */
	public Boolean getValidateCertificate()
	{
		if (null == validateCertificate)
		{
			if (validateCertificateOption.equals(""))
			{
				//default to true when the option is not set
				validateCertificate = new Boolean(true);
			}
			else
			{
				validateCertificate = Boolean.parseBoolean(validateCertificateOption);
			}
		}

		return validateCertificate;
	}

	/**
	 * Replaces the cached flag directly. Passing null makes the next getValidateCertificate call
	 * parse the option text again.
	 */
	public void setValidateCertificate(Boolean validateCertificate)
	{
		this.validateCertificate = validateCertificate;
	}

	public String getValidateCertificateOption()
	{
		return validateCertificateOption;
	}

	public void setValidateCertificateOption(String validateCertificateOption)
	{
		this.validateCertificateOption = validateCertificateOption;
	}

	public String getTrustStore()
	{
		return trustStore;
	}

	public void setTrustStore(String trustStore)
	{
		this.trustStore = trustStore;
	}

	public String getTrustStorePassword()
	{
		return trustStorePassword;
	}

	public void setTrustStorePassword(String trustStorePassword)
	{
		this.trustStorePassword = trustStorePassword;
	}

	public String getKeyStore()
	{
		return keyStore;
	}

	public void setKeyStore(String keyStore)
	{
		this.keyStore = keyStore;
	}

	public String getKeyStorePassword()
	{
		return keyStorePassword;
	}

	public void setKeyStorePassword(String keyStorePassword)
	{
		this.keyStorePassword = keyStorePassword;
	}

	public String getKeyPassword()
	{
		return keyPassword;
	}

	public void setKeyPassword(String keyPassword)
	{
		this.keyPassword = keyPassword;
	}

	public String getHostnameInCertificate()
	{
		return hostnameInCertificate;
	}

	public void setHostnameInCertificate(String hostnameInCertificate)
	{
		this.hostnameInCertificate = hostnameInCertificate;
	}

	public int getNativeFetchSize()
	{
		return nativeFetchSize;
	}


	public short getReadConsistency()
	{
		return readConsistency;
	}

	public short getWriteConsistency()
	{
		return writeConsistency;
	}

	/**
	 * Returns the string fixed in the constructor, which holds only the servername and portnumber
	 * entries.
	 */
	@Override
	public String getConnectionString()
	{
		return connectionString;
	}


	public String getServicePrincipalName()
	{
		return servicePrincipalName;
	}
	
	public String getLoginConfigName()
	{
		return loginConfigName;
	}
	
	public String getSchemaMap()
	{
		return schemaMap;
	}

	public String getPassword ()
	{
		return password;
	}

	public String getUserId ()
	{
		return userId;
	}

	public int getEnableTestProcs()
	{
		return enableTestProcs;
	}

	public String getServerName()
	{
		return serverName;
	}

	public int getPortNumber()
	{
		return portNumber;
	}

	public String getDatabaseName()
	{
		return databaseName;
	}

	public int getTcpSocketLinger()
	{
		return tcpSocketLinger;
	}

	public int getRetryCount()
	{
		return retryCount;
	}

	public String getKeyspaceName()
	{
		return keyspaceName;
	}


	public void setKeyspaceName(String keyspaceName)
	{
		this.keyspaceName = keyspaceName;
	}


	public int getAsciiSize()
	{
		return asciiSize;
	}


	public int getBlobSize()
	{
		return blobSize;
	}


	public int getVarcharSize()
	{
		return varcharSize;
	}


	public int getDecimalPrecision()
	{
		return decimalPrecision;
	}


	public int getDecimalScale()
	{
		return decimalScale;
	}


	public int getVarintPrecision()
	{
		return varintPrecision;
	}


	@Override
	protected boolean isPasswordOption(String option)
	{
		if (option == PASSWORD_OPTION)
			return true;
		return false;
	}


	/**
	 * Turns the connection's value into text through String.valueOf.
	 */
	public static String valueToString(NetworkConnection connection)
	{
		return String.valueOf(connection.getValue());
	}


	public int getAuthMethodCode() 
	{
		return this.authMethodCode;
	}

	public String getAuthenticationMethod() {
		return authenticationMethod;
	}


	/*
	 * Case-insensitive parse of authentication method string. Default to user-id password!
	 */
	public static int parseAuthMethod(String authMethod) 
	{
		// Starts with the user-id/password code, which is also the result for null, empty or
		// unknown text. Matching ignores case: Kerberos lowercases to kerberos and gives 2, NONE
		// gives 0, and ldap gives 1.
		int result = AUTH_USER_ID_PASSWORD_CODE;
		if (null != authMethod
				&& authMethod.length() > 0) {
			String normalized = authMethod.toLowerCase();
			if (normalized.equals(AUTH_NONE))
				result = AUTH_NONE_CODE;
			else  if (normalized.equals(AUTH_USER_ID_PASSWORD))
				result = AUTH_USER_ID_PASSWORD_CODE;
			else  if (normalized.equals(AUTH_KERBEROS))
				result = AUTH_KERBEROS_CODE;
			else 
				result = AUTH_USER_ID_PASSWORD_CODE;
		}
		return result;
	}


}
