package dratalix.cassandracloud.adapter.metadata;

/**
 * A request for the size or data type of one type-info row.
 */
public class ColumnRequest
{
	private final int columnIndex;
	private final int dataType;
	private final int typeCode;

	public ColumnRequest(int columnIndex, int dataType, int typeCode)
	{
		this.columnIndex = columnIndex;
		this.dataType = dataType;
		this.typeCode = typeCode;
	}

	public int getColumnIndex()
	{
		return columnIndex;
	}

	public int getDataType()
	{
		return dataType;
	}

	public int getTypeCode()
	{
		return typeCode;
	}
}
