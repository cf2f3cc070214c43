package dratalix.cassandracloud.adapter;

import dratalix.cassandracloud.adapter.metadata.MetadataObject;
import dratalix.cassandracloud.sql.ConnectionInfo;
import dratalix.cassandracloud.sql.ResultHandler;
import dratalix.cassandracloud.sql.SqlException;
import dratalix.cassandracloud.sql.error.DriverErrors;
import dratalix.cassandracloud.sql.lib.ObjectList;

/**
 * Base for named column sets. Columns are kept in insertion order and can be looked up by index or
 * by name.
 */
public abstract class ColumnSetBase extends MetadataObject
{
	static String revision = "$Revision: #2 $";

	public static final int MODE_READ = 1;
	public static final int MODE_WRITE = 2;
	public static final int MODE_UPDATE = 3;

	private ConnectionInfo.ConnectionListener callback;

	// Columns of this set, keyed by column name.
	private ObjectList columns = new ObjectList();  

	public ColumnSetBase() 
	{
	}

	//Method used to set the callback
	public void setCallback(ConnectionInfo.ConnectionListener listener)
	{
		this.callback = listener;
	}

	// Return the ConnectionListener callback
	public ConnectionInfo.ConnectionListener getCallback()
	{
		return callback;
	}


	// Set the ColumnSet name
	@Override
	public void setName(String columnSetName) 
	{
		super.name = columnSetName;
	}

	// Returns the number of Column Objects 
	public int getColumnCount() 
	{
		return columns.size();
	}

	// Returns a Column by index
	public BaseStatement getColumn(int i) 
	{		
		// The index follows insertion order through addColumn.
		return (BaseStatement) columns.get(i);
	}

	// Returns a Column by name
	public BaseStatement getColumnByName(String columnName) 
	{		
		return (BaseStatement) columns.get(columnName);
	}

	// Adds a Column under its name
	public void addColumn(BaseStatement column) 
	{ 
		// The column's name is taken at insertion time, so renaming a column afterwards does not
		// re-key it.
		columns.put(column.getName(), column);
	}
	
	@Override
	public int findColumnIndex(String name) throws SqlException
	{
		// Exact, case-sensitive lookup. A missing name raises error 421 rather than returning -1.
		int index = columns.indexOf(name);
		if (-1 == index)
			throw DriverErrors.columnNotFound(421, name);
		return index;
	}	
	
	/**
	 * Find a column by name.
	 *          
	 * @param name
	 * @param matchAvailable if the exact name is not found, fall back to a case-insensitive search
	 * @return the column, or null if it is not found
	 */
	public BaseStatement findColumn(String name, boolean matchAvailable)
	{
		// exact match first, then optionally a case-insensitive search
		int index = columns.indexOf(name);
		if (-1 == index && matchAvailable)
		{
			// Columns are scanned in index order, so the first case-insensitive match wins when
			// several names differ only by case.
			for(int i=0; i < columns.size(); ++i)
			{
				BaseStatement statement = (BaseStatement)columns.get(i);
				if (name.equalsIgnoreCase(statement.getName()))
					return statement;
			}
			return null;
		}
		if (-1 == index)
			return null;
		
		return (BaseStatement)columns.get(index);
	}
	
	/**
	 * Executing a request on a column set is not supported.
	 */
	public void executeNotSupported(Request request, ResultHandler handler) throws SqlException
	{
		throw DriverErrors.notSupported(9073);
	}
}
