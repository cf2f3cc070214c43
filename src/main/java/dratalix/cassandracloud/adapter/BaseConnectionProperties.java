/*
 * Parses a semicolon-separated connect string of name=value pairs, keeping only names registered
 * in a table that maps each lowercased name to its registered spelling. A subclass fills the
 * table, passes it in and calls loadOptions; the getters then match names case-insensitively and
 * fall back to defaults.
 */
package dratalix.cassandracloud.adapter;

import java.util.HashMap;
import java.util.Map;

import dratalix.cassandracloud.sql.SqlException;

/**
 * Options of a connect string "name=value;name=value". Names are matched case-insensitively
 * against the registered option names; other names are ignored.
 */
public abstract class BaseConnectionProperties
{
	private final HashMap<String,String> optionNames;
	protected final String url;
	protected final ConnectionOptions validator;
	private final HashMap<String,String> values = new HashMap<String,String>();

	/**
	 * Stores the arguments only; until loadOptions runs, every getter returns its default.
	 */
	protected BaseConnectionProperties(HashMap<String,String> optionNames, String url, ConnectionOptions options) throws SqlException
	{
		this.optionNames = optionNames;
		this.url = url;
		this.validator = options;
	}

	// Starts a table of option names.
	protected static void initOptionNames(HashMap<String,String> optionNames)
	{
		optionNames.clear();
	}

	protected static void addOptionName(HashMap<String,String> optionNames, String name)
	{
		optionNames.put(name.toLowerCase(), name);
	}

	// Reads the registered options of the connect string.
	protected void loadOptions() throws SqlException
	{
		values.clear();
		// Example: "Host=a; PORT = 9042;junk;=x" with host and port registered gives host=a and
		// port=9042. junk has no '=' and =x has an empty name, so both are skipped; a repeated
		// name keeps its last value.
		for (String item : url.split(";"))
		{
			int equals = item.indexOf('=');
			if (equals > 0)
			{
				String name = item.substring(0, equals).trim().toLowerCase();
				if (optionNames.containsKey(name))
					values.put(name, item.substring(equals + 1).trim());
			}
		}
	}

	public String getStringProperty(String name, String defaultValue)
	{
		String value = values.get(name.toLowerCase());
		return null == value ? defaultValue : value;
	}

	public int getIntProperty(String name, int defaultValue)
	{
		String value = getStringProperty(name, null);
		if (null == value)
			return defaultValue;
		try
		{
			// Text that is not an int, including a number beyond the int range, raises the range
			// error for the full int range.
			return Integer.parseInt(value);
		}
		catch (NumberFormatException e)
		{
			throw validator.rangeError(name, Integer.MIN_VALUE, Integer.MAX_VALUE);
		}
	}

	public String getConnectionString()
	{
		return url;
	}

	protected boolean isPasswordOption(String name)
	{
		return false;
	}

	// The options as given, password options masked, for the log.
	public String getSessionOptions()
	{
		StringBuilder text = new StringBuilder();
		for (Map.Entry<String,String> option : values.entrySet())
		{
			text.append(option.getKey()).append('=');
			// Keys print lowercased, in HashMap order; the registered spelling goes only to
			// isPasswordOption, which masks nothing unless overridden.
			text.append(isPasswordOption(optionNames.get(option.getKey())) ? "****" : option.getValue()).append(';');
		}
		return text.toString();
	}
}
