package dratalix.jdbc.cassandra;

/**
 * Anchor class for loading the driver's resources.
 */
public class CassandraDriver
{
    public CassandraDriver()
    {
    }
}
