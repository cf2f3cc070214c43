package dratalix.cassandrautil;

/**
 * Bytes that are not valid character data.
 */
public class DecodingException extends UtilException
{
    public DecodingException(String detail)
    {
        super(1043, detail);
    }
}
