package dratalix.cassandracloud.sql.types;

/**
 * Describes how a column's values are presented to SQL: columnSize is the display size.
 */
public abstract class ColumnCodec
{
	public int columnSize;
}
