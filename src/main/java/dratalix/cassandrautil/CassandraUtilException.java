package dratalix.cassandrautil;

/**
 * Base of the utility exceptions that carry only a message.
 */
public class CassandraUtilException extends Exception
{
    public CassandraUtilException(String message)
    {
        super(message);
    }
}
