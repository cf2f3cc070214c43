package dratalix.cassandracloud.sql.types;

/**
 * The host's mapping of SQL type names to Java classes, handed to getObject.
 */
public interface TypeMap
{
}
