package dratalix.cassandracloud.sql;

/**
 * Receives the results of a request.
 */
public interface ResultHandler
{
}
