/*
 * Decodes a set-type collection: readElements fills values with one decoded element for each of
 * count, and getValue then hands them back in order.
 */
package dratalix.cassandracloud.adapter.cassandra.binary3;

import dratalix.cassandracloud.adapter.cassandra.AbstractValueHandler;
import dratalix.cassandracloud.adapter.cassandra.CassandraColumn;
import dratalix.cassandracloud.adapter.cassandra.CassandraValue;
import dratalix.cassandracloud.adapter.cassandra.network.InputBuffer;
import dratalix.cassandracloud.sql.CassandraSQLException;
import dratalix.cassandrautil.CharsetConverter;

public class ArrayResult extends AbstractResult
{
	/**
	 * Starts as the shared empty array and only grows, so a reused decoder keeps its larger buffer
	 * across rows; slots past count may still hold values from an earlier read.
	 */
	private Object values[] = CassandraValue.EMPTY_VALUES;
	public static final int MODE_SINGLE = 0;
	public static final int MODE_PAIRED = 1;
	public static final int MODE_LIST = 2;
	private int readIndex;
	AbstractValueHandler typeInfo;

	public ArrayResult(CharsetConverter charsetConverter, CassandraColumn column)
	{
		super(charsetConverter);
		typeInfo = column.getAccessor();
	}
		
	@Override
	public int readElements(InputBuffer reader, CassandraColumn column, boolean isList) throws CassandraSQLException
	{
		readFrom(reader);
		if(data == null)
			return 0;
		this.readIndex = 0;

		if(0 != count)
		{
			if(values.length < count)
				values = new Object[count];

			for(int i = 0; i < count; i++)
				values[i] = typeInfo.readBoundValue(this);
		}
		return count;
	}

	@Override
	public Object getValue()
	{
		// Returns successive elements; readIndex goes back to zero only when readElements runs
		// again.
		return values[readIndex++];
	}
}
