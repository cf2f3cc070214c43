/*
 * Builds checked exceptions whose message comes from a fixed table of numeric codes, with optional
 * detail text and a flag for a lost connection. Every constructor hands its arguments to the
 * four-argument one, which formats the message before it stores the code.
 */
package dratalix.cassandrautil;

import java.util.Map;

/**
 * Checked failure of a utility operation, identified by a numeric code.
 */
public class UtilException extends Exception
{
    /**
     * An immutable code-to-text table; any code missing from it falls back to the generic text
     * "Error <code>" in formatMessage.
     */
    private static final Map<Integer, String> MESSAGES = Map.of(
        1001, "No more data available to read from the server",
        1018, "Error writing to the server",
        1029, "Timed out waiting for data from the server",
        1032, "The connection was reset by the server",
        1033, "Timed out sending data to the server",
        1040, "Could not read the resource",
        1041, "Could not connect to the server",
        1042, "Could not set up the SSL connection",
        1043, "Invalid character data");

    private final int code;

    /**
     * This field is false unless a constructor that takes the flag was used.
     */
    public final boolean connectionLost;

    public UtilException(int code)
    {
        this(code, null, false);
    }

    public UtilException(int code, boolean connectionLost)
    {
        this(code, null, connectionLost);
    }

    public UtilException(int code, String detail)
    {
        this(code, detail, false);
    }

    public UtilException(int code, String detail, boolean connectionLost)
    {
        super(formatMessage(code, detail));
        this.code = code;
        this.connectionLost = connectionLost;
    }

    /**
     * For example, code 1041 with detail "timeout" gives "Could not connect to the server:
     * timeout", and code 7 with a null detail gives "Error 7".
     */
    public static String formatMessage(int code, Object detail)
    {
        String message = MESSAGES.get(code);
        if (message == null)
        {
            message = "Error " + code;
        }
        if (detail != null)
        {
            message = message + ": " + detail;
        }
        return message;
    }
}
