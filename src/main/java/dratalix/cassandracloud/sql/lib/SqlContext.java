package dratalix.cassandracloud.sql.lib;

import java.util.logging.Logger;

/**
 * Collects name=value pairs for a debug log line.
 */
public class SqlContext
{
	private final StringBuilder text = new StringBuilder();

	// The logger is the session's; the text is logged by the caller.
	public SqlContext(Logger logger)
	{
	}

	public void reset()
	{
		text.setLength(0);
	}

	public void add(String name, Object value)
	{
		if (text.length() > 0)
			text.append("; ");
		text.append(name).append('=').append(value);
	}

	@Override
	public String toString()
	{
		return text.toString();
	}
}
