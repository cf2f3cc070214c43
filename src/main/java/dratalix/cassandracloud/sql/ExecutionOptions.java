package dratalix.cassandracloud.sql;

/**
 * Options the host hands to a statement when it initializes it.
 */
public class ExecutionOptions
{
}
