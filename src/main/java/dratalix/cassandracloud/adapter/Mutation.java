package dratalix.cassandracloud.adapter;

import dratalix.cassandracloud.adapter.metadata.ColumnRef;
import dratalix.cassandracloud.adapter.metadata.MetadataSource;

/**
 * Rows to insert (operation 1), delete (2) or update (3) in one table. For updates and deletes
 * the first keys.length columns identify the row and oldRows holds the values before the change.
 */
public class Mutation
{
	public static final int INSERT = 1;
	public static final int DELETE = 2;
	public static final int UPDATE = 3;

	public MetadataSource target;
	public ColumnRef[] columns;
	public Object[] rows;
	public Object[][] oldRows;
	public ColumnRef[] keys;
	public int operation;
}
