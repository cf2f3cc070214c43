package dratalix.cassandracloud.adapter.metadata;

/**
 * A reference from a table (the source) to a table of the same schema named by the target name,
 * pairing columns of the source with column names of the target. Without a target name the
 * reference is to the source table itself.
 */
public class TableRelationship
{
	protected final TableMetadata owner;
	private String name;
	private String targetName;
	private boolean deferred;
	private final ColumnMetadata[] columns;
	private final String[] columnNames;

	public TableRelationship(TableMetadata owner, int columnCount)
	{
		this.owner = owner;
		this.columns = new ColumnMetadata[columnCount];
		this.columnNames = new String[columnCount];
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}


	public void setTargetName(String targetName)
	{
		this.targetName = targetName;
	}

	public void setDeferred(boolean deferred)
	{
		this.deferred = deferred;
	}


	public void setColumn(int index, ColumnMetadata column)
	{
		columns[index] = column;
	}


	public void setColumnName(int index, String columnName)
	{
		columnNames[index] = columnName;
	}

	public TableMetadata getSource()
	{
		return owner;
	}

	// The target table, or the source table when there is no target.
	public TableMetadata getTable()
	{
		if (null != targetName)
			for (TableMetadata table : owner.getSchema().getTables())
				if (targetName.equals(table.getName()))
					return table;
		return owner;
	}
}
