/*
 * Builds, but does not throw, DriverException values for errors every adapter shares, so callers
 * write "throw factory.notConnected()". Each error carries a SQLSTATE string and a vendor code.
 */
package dratalix.cassandracloud.adapter;

import java.util.logging.Logger;

import dratalix.cassandracloud.sql.DriverException;

/**
 * Base of an adapter's error factory: the errors every adapter raises.
 */
public class ConnectionOptions
{
	static final String CONNECTION_NOT_OPEN_STATE = "08003";
	static final String INVALID_OPTION_STATE = "HY024";
	static final String WARNING_STATE = "01000";

	protected Logger logger;

	public ConnectionOptions(Logger logger)
	{
		this.logger = logger;
	}

	public DriverException notConnected()
	{
		return new DriverException(null, "The connection is not open", CONNECTION_NOT_OPEN_STATE, 0);
	}

	/**
	 * The code appears both in the text and as the vendor code; 42 gives "Warning 42".
	 */
	public DriverException warning(int code)
	{
		return new DriverException(null, "Warning " + code, WARNING_STATE, code);
	}

	public DriverException rangeError(String option, int min, int max)
	{
		// Example: rangeError("fetchSize", 1, 100) reads "The value of the 'fetchSize' connect
		// option must be between 1 and 100."
		return new DriverException(null, "The value of the '" + option + "' connect option must be between " + min + " and " + max + ".", INVALID_OPTION_STATE, 0);
	}

	public DriverException positiveError(String option)
	{
		return new DriverException(null, "The value of the '" + option + "' connect option must be positive.", INVALID_OPTION_STATE, 0);
	}

	public DriverException serverErrorMessage(String message)
	{
		return new DriverException(null, message, "HY000", 0);
	}
}
