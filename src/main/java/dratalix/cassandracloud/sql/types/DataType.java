package dratalix.cassandracloud.sql.types;

/**
 * A SQL data type (a java.sql.Types code) for one adapter type id.
 */
public abstract class DataType extends ColumnCodec
{
	protected final int sqlType;
	protected final int typeId;

	protected DataType(int sqlType, int columnSize, int typeId)
	{
		this.sqlType = sqlType;
		this.columnSize = columnSize;
		this.typeId = typeId;
	}
}
