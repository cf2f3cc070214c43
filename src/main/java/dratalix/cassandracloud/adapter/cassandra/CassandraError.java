package dratalix.cassandracloud.adapter.cassandra;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.security.PrivilegedActionException;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.stream.XMLStreamException;
import dratalix.cassandracloud.adapter.ConnectionOptions;
import dratalix.cassandracloud.sql.DriverException;
import dratalix.cassandracloud.sql.error.DriverErrors;
import dratalix.cassandrautil.LogUtil;

/**
 * Class to help convert exceptions into DriverExceptions.
 * Any parsing of Cassandra errors is done here.
 */
public class CassandraError extends ConnectionOptions
{
	private static String revision = "$Revision: #10 $";

	/**
	 * SQLSTATE values used by the driver exceptions. The first two characters give the standard
	 * class, e.g. "08" for connection problems, "HY" for general errors and "01" for warnings.
	 */
	static final String CONNECTION_FAILURE_STATE =		"08001";
	static final String COMMUNICATION_LINK_STATE =		"08S01";
	static final String GENERAL_ERROR_STATE =			"HY000";
	static final String TIMEOUT_EXPIRED_STATE =			"HYT00";
	static final String CONNECTION_TIMEOUT_STATE = 		"HYT01";
	static final String INVALID_AUTHORIZATION_STATE =	"28000";
	static final String INTEGRITY_VIOLATION_STATE =		"23000";
	static final String AUTHENTICATION_REJECTED_STATE =	"08004";
	static final String NUMERIC_OUT_OF_RANGE_STATE =	"22003";
	static final String STRING_TRUNCATION_STATE =		"22001";
	static final String ERROR_IN_ROW_STATE =			"01S03";
	
	/**
	 * error codes
	 */
	static final int IO_ERROR_CODE =					11000;
	/**
	 * Vendor error codes for DriverException. restrictionException switches on some of them, so
	 * they must stay distinct compile-time constants to remain valid case labels.
	 */
	static final int GENERAL_ERROR_CODE =				11001;
	static final int URI_ERROR_CODE =					11002;
	static final int XML_ERROR_CODE =					11003;
	static final int PRIVILEGED_ERROR_CODE =			11004;
	static final int UNKNOWN_HOST_ERROR_CODE =			11006;
	static final int AUTHENTICATION_ERROR_CODE =		11007;
	static final int UTIL_ERROR_CODE =					11008;
	static final int NULL_VALUE_ERROR_CODE =			11009;
	static final int PRIMARY_KEY_ERROR_CODE =			11010;
	static final int PROTOCOL_ERROR_CODE =				11011;
	static final int DUPLICATE_ROWS_ERROR_CODE =		11012;
	static final int POSITIONAL_UPDATE_ERROR_CODE =		11013;
	static final int SERVER_ERROR_CODE =				11014;
	static final int METADATA_ERROR_CODE =				11015;
	static final int CONNECTION_ERROR_CODE =			11016;
	static final int CONNECTION_REQUEST_ERROR_CODE =	11017;
	
	static final String NULL_VALUE_MESSAGE = "Attempted to set a null value in a non-nullable column";
	static final String PRIMARY_KEY_MESSAGE = "Attempted to modify a column in the Primary Key";
	static final String UNDETERMINED_ERROR_MESSAGE = "Undetermined Error";
	static final String POSITIONAL_UPDATE_MESSAGE = 
			"Attempted to update or delete a row by position without specifying the value of the data at that position";

	/**
	 * Read only by parseSqlState. It is filled once in the static block below and never changed
	 * afterwards.
	 */
	private final static HashMap<Integer,String> sqlStateByCode = new HashMap<Integer,String>();

	static {
		sqlStateByCode.put(-2147204303, STRING_TRUNCATION_STATE);
		sqlStateByCode.put(-2147204305, NUMERIC_OUT_OF_RANGE_STATE);
	}
	
	static String schemaRefreshNote = "Note: CREATE/DROP/ALTER TABLE statements must be executed using the native escape syntax. The schema map must then be refreshed for the effects of the operation to be visible. "
			+ "Consult the product documentation for details.";	

	/**
	 * Create a new error generator.
	 * 
	 * @param logger logger for the error messages
	 */
	public CassandraError(Logger logger)
	{
		super(logger);
	}

	/**
	 * Convert the error message from the server into a driver error.
	 * These are only needed for errors that have usable user info.
	 * 
	 * @param err the error message
	 * @return valid exception that should be thrown by the driver
	 */
	public DriverException serverException(String err)
	{
		if (logger.isLoggable(Level.CONFIG)) {
			logger.logp(Level.CONFIG, logger.getName(), "CassandraError.serverException", "Server Exception", err);
		}
		
		// Exact, case-sensitive match on the server text. Any other wording falls through to a
		// general error. err must not be null.
		if (err.equals("null is not supported inside collections")) {
			return new DriverException(null, NULL_VALUE_MESSAGE, INTEGRITY_VIOLATION_STATE, 0);
		} else {
			return new DriverException(null, err, GENERAL_ERROR_STATE, 0);
		}
	}

	/**
	 * A constraint or restriction was violated.
	 * 
	 * @param restrictionError code of the error
	 * @return a new exception for the driver
	 */
	public DriverException restrictionException(int restrictionError)
	{
		String message = null;
		String sqlState = null;
		int errorCode = 0;
		
		// An unknown code yields "Undetermined Error" with HY000, and its error code stays 0.
		switch (restrictionError)
		{
		case NULL_VALUE_ERROR_CODE:
			message = NULL_VALUE_MESSAGE;
			sqlState = INTEGRITY_VIOLATION_STATE;
			errorCode = NULL_VALUE_ERROR_CODE;
			break;

		case PRIMARY_KEY_ERROR_CODE:
			message = PRIMARY_KEY_MESSAGE;
			sqlState = INTEGRITY_VIOLATION_STATE;
			errorCode = PRIMARY_KEY_ERROR_CODE;
			break;
			
		case POSITIONAL_UPDATE_ERROR_CODE:
			message = POSITIONAL_UPDATE_MESSAGE;
			sqlState = INTEGRITY_VIOLATION_STATE;
			errorCode = POSITIONAL_UPDATE_ERROR_CODE;
			break;

		default:
			message = UNDETERMINED_ERROR_MESSAGE;
			sqlState = GENERAL_ERROR_STATE;
			break;
		}

		if (logger.isLoggable(Level.CONFIG)) {
			logger.logp(Level.CONFIG, logger.getName(), "CassandraError.restrictionException", "Restriction Exception", message);
		}
		
		return new DriverException(null, message, sqlState, errorCode);
	}

	/**
	 * Convert an IOException into a driver error.
	 * 
	 * @param ex
	 * @return valid exception that should be thrown by the driver
	 */
	public DriverException ioException(IOException ex, boolean connection)
	{
		if (logger.isLoggable(Level.CONFIG)) {
			logger.logp(Level.CONFIG, logger.getName(), "CassandraError.ioException", "IO Exception", ex);
		}
		
		// there are many possible exceptions based on java.io.IOException
		String message = ex.getMessage();
		// A timeout gets a timeout state, any other socket failure a connection failure state. The
		// connection flag selects HYT01 or 08001 while connecting and HYT00 or 08S01 otherwise.
		if (ex instanceof SocketTimeoutException) {
			// use a different SQL state for "could not connect" case
			return new DriverException(null, message,
					connection ? CONNECTION_TIMEOUT_STATE : TIMEOUT_EXPIRED_STATE,
					IO_ERROR_CODE);
		} else if (ex instanceof SocketException) {
			return new DriverException(null, message,
					connection ? CONNECTION_FAILURE_STATE : COMMUNICATION_LINK_STATE, IO_ERROR_CODE);
		} else if (ex instanceof UnknownHostException) {
			return new DriverException(null, "Unknown host: " + message,
					GENERAL_ERROR_STATE, UNKNOWN_HOST_ERROR_CODE);
		}
		// Every other IOException ends here with IO_ERROR_CODE. A null message is passed through
		// as it is.
		return new DriverException(null, message, GENERAL_ERROR_STATE, IO_ERROR_CODE);
	}

	/**
	 * Convert UtilException into DriverException.
	 * 
	 * @param utilException
	 * @return valid exception that should be thrown by the driver
	 */
	public DriverException utilException(dratalix.cassandrautil.UtilException utilException)
	{
		if (logger.isLoggable(Level.CONFIG)) {
			logger.logp(Level.CONFIG, logger.getName(), "CassandraError.utilException", "Util Exception", utilException);
		}
		
		return new DriverException(null, utilException.getMessage(), GENERAL_ERROR_STATE, UTIL_ERROR_CODE);
	}

	/**
	 * Repackage a non-driver exception so it can be thrown from the driver.
	 * 
	 * @param ex
	 * @return driver exception for the exception passed in
	 */
	public DriverException genericException(Exception ex)
	{
		// The original exception is kept as the cause, and nothing is logged here.
		return new DriverException(ex, GENERAL_ERROR_STATE, 0);
	}

	/**
	 * Convert a XMLStreamException to a DriverException.
	 * 
	 * @param xmlException
	 * @return DriverException for this exception
	 */
	public DriverException xmlStreamException(XMLStreamException xmlException)
	{
		if (logger.isLoggable(Level.CONFIG)) {
			logger.logp(Level.CONFIG, logger.getName(), "CassandraError.xmlStreamException", "XML Stream Exception", xmlException);
		}
		
		return new DriverException(xmlException, xmlException.getMessage(), GENERAL_ERROR_STATE, XML_ERROR_CODE);
	}

	/**
	 * @param e
	 * @return DriverException for the error
	 */
	public DriverException uriSyntaxException(URISyntaxException e)
	{
		if (logger.isLoggable(Level.CONFIG)) {
			logger.logp(Level.CONFIG, logger.getName(), "CassandraError.uriSyntaxException", "URI Syntax Exception", e);
		}
		
		return new DriverException(e, e.getMessage(), GENERAL_ERROR_STATE, URI_ERROR_CODE);
	}

	/**
	 * @param e
	 * @return DriverException for this error
	 */
	public DriverException privilegedException(PrivilegedActionException e)
	{
		String message = e.getMessage();
		String state = GENERAL_ERROR_STATE;
		if (logger.isLoggable(Level.CONFIG)) {
			logger.log(Level.CONFIG, message, e);
		}
		
		return new DriverException(e, message, state, PRIVILEGED_ERROR_CODE);
	}

	/**
	 * Convert a server errmsg code into an SQL state code (SQLSTATE).
	 * 
	 * @param code integer code returned from server
	 * @param logger support for info messages
	 * @return "HY000" for a null code, else the corresponding mapped code if any exist
	 */
	public static String parseSqlState(Integer code, Logger logger)
	{
		// A null code gives HY000 directly. An unmapped code is logged at FINE and also gives
		// HY000, so the result is never null.
		String state = GENERAL_ERROR_STATE;
		if (code != null) {
			state = sqlStateByCode.get(code);
			if (state == null) {
				if (logger.isLoggable(Level.FINE)) {
					logger.logp(Level.FINE, logger.getName(), "CassandraError.parseSqlState", "unmapped error code: " + code);
				}
				state = GENERAL_ERROR_STATE;
			}
		}
		return state;
	}
	
	// protocol errors:

	public static DriverException protocolError()
	{
		// This method is static, so it logs through DriverErrors.logger instead of the instance
		// logger.
		String message = "Protocol error";
		String sqlState = GENERAL_ERROR_STATE;
		if (DriverErrors.logger.isLoggable(Level.CONFIG)){ 
			DriverErrors.logger.log(Level.CONFIG, message);
		}
	
		return new DriverException(null, message, sqlState, PROTOCOL_ERROR_CODE);
	}
	
	public DriverException connectionRequestError()
	{
		String message = "The server failed to respond to the connection request.  Please verify the host and port specified.  " +
			"The non-thrift based Cassandra client port should be used, which on default Cassandra installs is 9042.";
		String sqlState = CONNECTION_FAILURE_STATE;
		if (DriverErrors.logger.isLoggable(Level.CONFIG)){
			DriverErrors.logger.log(Level.CONFIG, message);
		}
	
		return new DriverException(null, message, sqlState, CONNECTION_REQUEST_ERROR_CODE);
	}

	/**
	 * Function that will create a warning that notifies the user that there
	 * are duplicate values for the set of data being updated.
	 * 
	 * @param columnName - The name of the column that is duplicated
	 * @return A warning message 
	 */
	public static DriverException duplicateRowsError(String columnName)
	{
		// SQLSTATE 01S03 is in the warning class. A null columnName is concatenated as the text
		// "null".
		String message = "Duplicate values for " + columnName + " were found in the the table which could result in multiple rows affected.";
		String sqlState = ERROR_IN_ROW_STATE;
		
		if (DriverErrors.logger.isLoggable(Level.CONFIG)){
			DriverErrors.logger.log(Level.CONFIG, message);
		}
		
		return new DriverException(null, message, sqlState, DUPLICATE_ROWS_ERROR_CODE);
	}
	
	/**
	 * This method always throws. The text is compared exactly as in serverException. Any other
	 * message gets the server code as a prefix, e.g. err 42 and "bad" give "Cassandra code 42 -
	 * bad".
	 */
	public static void throwServerException(int err, String message) throws DriverException
	{
		if (DriverErrors.logger.isLoggable(Level.CONFIG)) {
			DriverErrors.logger.logp(Level.CONFIG, DriverErrors.logger.getName(), "CassandraError.serverException", "Server Exception", message);
		}
		
		if (message.equals("null is not supported inside collections")) {
			throw new DriverException(null, NULL_VALUE_MESSAGE, INTEGRITY_VIOLATION_STATE, 0);
		} else {
			message = "Cassandra code " + err + " - " + message;
			throw new DriverException(null, message, GENERAL_ERROR_STATE, SERVER_ERROR_CODE);
		}
	}

	/**
	 * Convert a connection error into a driver error.
	 * 
	 * @param message
	 * @return valid exception that should be thrown by the driver
	 */
	public DriverException connectionError(String message)
	{
		LogUtil.log(Level.CONFIG, logger, "CassandraError.connectionError", message);
		// A connection failure uses 08001, while both authentication errors below use 08004. All
		// three are in the connection class.
		return new DriverException(null, message, CONNECTION_FAILURE_STATE, CONNECTION_ERROR_CODE);
	}
	
	public DriverException metadataError(String message)
	{
		LogUtil.log(Level.CONFIG, logger, "CassandraError.metadataError", message);
		return new DriverException(null, message, GENERAL_ERROR_STATE, METADATA_ERROR_CODE);
	}

	public DriverException authenticationError(String message)
	{
		LogUtil.log(Level.CONFIG, logger, "CassandraError.authenticationError", message);
		return new DriverException(null, message, AUTHENTICATION_REJECTED_STATE, AUTHENTICATION_ERROR_CODE);
	}
	
	public DriverException authenticationFailedError(String database, String error)
	{
		// For example, database "ks" and error "denied" give "Authentication FAILED for database
		// name: ks, with error: denied".
		String message = "Authentication FAILED for database name: " + database + ", with error: " + error;
		LogUtil.log(Level.CONFIG, logger, "CassandraError.authenticationFailedError", message);
		return new DriverException(null, message, AUTHENTICATION_REJECTED_STATE, AUTHENTICATION_ERROR_CODE);
	}
	
	@Override
	public DriverException serverErrorMessage(String message)
	{
		// The server text is the first format argument and the schema refresh note is the second.
		return DriverErrors.formatMessage(9270, new String[]{ message, schemaRefreshNote });
	}
}
