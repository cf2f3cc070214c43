/*
 * An authentication failure; the two-argument form also records the underlying cause through
 * initCause.
 */
package dratalix.cassandrautil;

/**
 * Authentication failure.
 */
public class AuthException extends UtilityException
{
    public AuthException(String message)
    {
        super(message);
    }

    public AuthException(String message, Throwable cause)
    {
        super(message);
        initCause(cause);
    }
}
