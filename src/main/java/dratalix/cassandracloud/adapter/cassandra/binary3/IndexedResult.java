/*
 * Decodes a list-type collection. When isProperty is set, it also records each element's position,
 * so that getValue alternates between values and their indexes.
 */
package dratalix.cassandracloud.adapter.cassandra.binary3;

import dratalix.cassandracloud.adapter.cassandra.AbstractValueHandler;
import dratalix.cassandracloud.adapter.cassandra.CassandraColumn;
import dratalix.cassandracloud.adapter.cassandra.CassandraValue;
import dratalix.cassandracloud.adapter.cassandra.network.InputBuffer;
import dratalix.cassandracloud.sql.CassandraSQLException;
import dratalix.cassandrautil.CharsetConverter;

public class IndexedResult extends AbstractResult
{
	private Object values[] = CassandraValue.EMPTY_VALUES;
	private Object keys[] = CassandraValue.EMPTY_VALUES;
	public static final int MODE_SINGLE = 0;
	public static final int MODE_PAIRED = 1;
	public static final int MODE_LIST = 2;
	private int readIndex;
	private int altIndex;
	AbstractValueHandler typeInfo;
	boolean isProperty;

	public IndexedResult(CharsetConverter charsetConverter, CassandraColumn column, boolean isList)
	{
		super(charsetConverter);
		typeInfo = column.getAccessor();
		isProperty = isList;
	}
		
	@Override
	public int readElements(InputBuffer reader, CassandraColumn column, boolean isList) throws CassandraSQLException
	{
		readFrom(reader);
		if(data == null)
			return 0;
		this.readIndex = 0;
		// With isProperty false, altIndex at Integer.MAX_VALUE keeps getValue on values only.
		altIndex = isProperty ? 0 : Integer.MAX_VALUE;

		if(0 != count)
		{
			if(values.length < count)
				values = new Object[count];

			if(isProperty && keys.length < count)
			{
				keys = new Object[count];
				this.altIndex = 0;
			}

			for(int i = 0; i < count; i++)
			{
				values[i] = typeInfo.readBoundValue(this);
				if(isProperty)
					keys[i] = i;				
			}
		}
		
		return count;
	}

	@Override
	public Object getValue()
	{
		// When isProperty is set, readIndex 0 <= altIndex 0 gives values[0]; next, 1 <= 0 fails,
		// giving keys[0] = 0 and altIndex 1; after that come values[1], keys[1], and so on.
		if(readIndex <= altIndex)
			return values[readIndex++];
		return keys[altIndex++];
	}
}
