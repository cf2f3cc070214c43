/*
 * Builds DriverException objects from numbered error codes. A static table maps each code to a
 * message template and an SQLSTATE, and formatMessage fills the template's placeholders in
 * argument order. The create, columnNotFound and notSupported methods pass zero or one argument
 * through to formatMessage.
 */
package dratalix.cassandracloud.sql.error;

import java.util.HashMap;
import java.util.logging.Logger;

import dratalix.cassandracloud.sql.DriverException;

/**
 * The driver's numbered errors. Each code has a message template whose {0}, {1}... are replaced
 * by the arguments, and an SQLSTATE.
 */
public final class DriverErrors
{
	public static final Logger logger = Logger.getLogger("dratalix.cassandracloud.sql");

	private static final HashMap<Integer,String[]> messages = new HashMap<Integer,String[]>();

	static
	{
		messages.put(421, new String[] { "Column not found: {0}", "42S22" });
		messages.put(5564, new String[] { "The row does not hold one value for each column", "HY000" });
		messages.put(9073, new String[] { "The operation is not supported", "HYC00" });
		messages.put(9270, new String[] { "{0} {1}", "HY000" });
		messages.put(9555, new String[] { "The {0} operation is not supported", "HYC00" });
	}

	public static DriverException formatMessage(int code, String[] args)
	{
		String[] entry = messages.get(code);
		// An unknown code still gives an exception: code 77 yields message "Error 77" with
		// SQLSTATE HY000.
		if (null == entry)
			entry = new String[] { "Error " + code, "HY000" };
		String message = entry[0];
		// A null args array skips substitution, so a placeholder such as {0} stays in the text as
		// written.
		for (int i = 0; null != args && i < args.length; ++i)
			message = message.replace("{" + i + "}", String.valueOf(args[i]));
		return new DriverException(null, message, entry[1], code);
	}

	public static DriverException create(int code)
	{
		return formatMessage(code, null);
	}

	public static DriverException create(int code, String arg)
	{
		return formatMessage(code, new String[] { arg });
	}

	public static DriverException columnNotFound(int code, String columnName)
	{
		return create(code, columnName);
	}

	public static DriverException notSupported(int code)
	{
		return create(code);
	}
}
