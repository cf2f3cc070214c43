package dratalix.cassandracloud.adapter.metadata;

/**
 * Selects the columns a key lookup reports.
 */
public interface MetadataColumnFilter
{
}
