package dratalix.cassandracloud.sql.lib;

/**
 * The result of a statement.
 */
public class SqlResult
{
}
