package dratalix.cassandrautil;

/**
 * Failure of a utility service such as authentication.
 */
public class UtilityException extends CassandraUtilException
{
    public UtilityException(String message)
    {
        super(message);
    }
}
