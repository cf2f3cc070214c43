/*
 * Holds one result row's column descriptors, its parameter field holders and its value slots, and
 * exposes them through RowAccessor. A subclass builds it in one of two ways. From a table and its
 * columns, the row has no parameter fields. From a query result, the result supplies the columns
 * and one field request per parameter. Values sit in an array that ensureCapacity sizes before it
 * is filled, and getValue unwraps the values of complex columns when they are read.
 */
package dratalix.cassandracloud.adapter.cassandra;

import dratalix.cassandracloud.adapter.FieldValue;
import dratalix.cassandracloud.adapter.RowAccessor;
import dratalix.cassandracloud.adapter.metadata.ColumnMetadata;
import dratalix.cassandracloud.adapter.metadata.TableMetadata;
import dratalix.cassandracloud.adapter.query.QueryRequest;
import dratalix.cassandracloud.adapter.query.QueryResult;
import dratalix.cassandracloud.sql.SqlException;

public abstract class AbstractRowData implements RowAccessor
{
	private static String revision = "$Revision: #3 $";	
	
	protected CassandraColumn[] columnInfos;
	protected ReferenceCursor[] fieldHolders;
	protected String[] columnNames;

	protected TableMetadata metadata;
	
	protected int             valueCount;			// number of values in use.
	/**
	 * Starts with 30 slots. valueCount, not the array length, tells how many slots are in use.
	 */
	protected Object[]        values = new Object[30];
	final boolean			  prepared;
	
	protected int[] columnOffsets;
	static final int NO_INDEX = -1;
	static final int NULL_INDEX = -2;

	/**
	 * A row built from a table has no parameter fields and leaves columnNames null; only the
	 * query-result constructor fills columnNames.
	 */
	protected AbstractRowData(CassandraTable table, CassandraColumn[] columns) 
	{
		this.metadata = table;
		this.prepared = false;
		this.columnInfos = columns;
		columnOffsets = new int[columnInfos.length];

		this.fieldHolders = new ReferenceCursor[0];
	}

	protected AbstractRowData(QueryResult result, boolean prepared) 
	{
		this.metadata = result.getRequest().getMetadata();
		this.prepared = prepared;
		
		int columnCount = result.getColumnCount();
		columnInfos = new CassandraColumn[columnCount];
		columnOffsets = new int[columnInfos.length];
		columnNames = new String[columnCount];
		for (int i=0; i < columnCount; i++)
		{
			CassandraColumn column = (CassandraColumn)result.getItem(i).getValue();
			this.columnInfos[i] = column;
			// names are taken from the parent column when there is one
			CassandraColumn owner = column.getParent();
			if (null != owner)
				column = owner;
			columnNames[i] = column.qualifiedName;
		}

		int fieldCount = result.getFieldCount();
		// One ReferenceCursor per parameter field, each wrapping that field's request; getFieldAt
		// hands these back as they are.
		fieldHolders = new ReferenceCursor[fieldCount];

		for (int i=0; i < fieldCount; ++i)
		{
			QueryRequest fieldRequest = result.getFieldRequest(i);
			fieldHolders[i] = new ReferenceCursor(fieldRequest);
		}
	}

	@Override
	public int getColumnCount()
	{
		return columnInfos.length;
	}

	@Override
	public int getParameterCount()
	{
		return fieldHolders.length;
	}
	
	@Override
	public FieldValue getFieldAt(int i) throws SqlException
	{
		return fieldHolders[i];
	}


	@Override
	public ColumnMetadata getColumnDef(int i)
	{
		return columnInfos[i];
	}

	@Override
	public TableMetadata getMetadata()
	{
		return metadata;
	}
	
	@Override
	public Object getValue(int i) throws SqlException
	{
		// complex field types other than 0 and 32 hold a CassandraValue wrapper
		if (CassandraColumn.COMPLEX_NONE != columnInfos[i].complexFieldType && CassandraColumn.COMPLEX_NESTED != columnInfos[i].complexFieldType)
			return ((CassandraValue)values[i]).getValue();
		return values[i];
	}
		
	
	/**
	 * Sets valueCount to the requested size even when that size is smaller. Growing allocates a
	 * fresh array, so values already stored are not carried over. For example, a capacity of 40 on
	 * the initial 30-slot array gives a new 40-slot array of nulls.
	 */
	protected void ensureCapacity(int capacity) throws SqlException
	{
		valueCount = capacity;
		  if (values.length < capacity) {
		      values = new Object[capacity];
		  }
	}
	
	/**
	 * Writes each column as |index=qualifiedName(typeName), such as |0=<name>(<type>) for the
	 * first one, and then lets each field holder append its own reference text.
	 */
	protected void appendTo(StringBuilder builder)
	{
		for (int i=0; i < columnInfos.length; ++i)
		{
			builder.append("|");
			builder.append(i);
			builder.append("=");
			CassandraColumn column = columnInfos[i];
			builder.append(column.qualifiedName);		
			builder.append("(");
			builder.append(column.getTypeName());		
			builder.append(")");
		}

		for (int field=0; field < fieldHolders.length; ++field)
		{
			fieldHolders[field].appendReference(builder);
		}
	}
	
	protected void appendExtra(StringBuilder builder) {}
}
