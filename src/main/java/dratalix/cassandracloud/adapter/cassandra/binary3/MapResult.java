/*
 * Decodes a map-type collection: readElements reads count key/value pairs into keys and values,
 * getValue hands them out alternately, and lookup finds a value by its key. A missing key or value
 * column switches to decoding only the other side, skipping the unread half of each pair.
 */
package dratalix.cassandracloud.adapter.cassandra.binary3;

import dratalix.cassandracloud.adapter.cassandra.AbstractValueHandler;
import dratalix.cassandracloud.adapter.cassandra.CassandraColumn;
import dratalix.cassandracloud.adapter.cassandra.CassandraError;
import dratalix.cassandracloud.adapter.cassandra.CassandraValue;
import dratalix.cassandracloud.adapter.cassandra.network.InputBuffer;
import dratalix.cassandracloud.sql.CassandraSQLException;
import dratalix.cassandrautil.CharsetConverter;

public class MapResult extends AbstractResult
{
	Object keys[] = CassandraValue.EMPTY_VALUES;
	Object values[] = CassandraValue.EMPTY_VALUES;
	AbstractValueHandler keyType;
	AbstractValueHandler valueType;
	int keyIndex;
	int valueIndex;

	public MapResult(CharsetConverter charsetConverter, CassandraColumn keyColumn, CassandraColumn valueColumn)
	{
		super(charsetConverter);
		
		if(null != keyColumn)
			keyType = keyColumn.getAccessor();
		if(null != valueColumn)
			valueType = valueColumn.getAccessor();
	}
		
	@Override
	public int readElements(InputBuffer reader, CassandraColumn column, boolean isList) throws CassandraSQLException
	{
		readFrom(reader);
		if(data == null)
			return 0;
		this.valueIndex = 0;
		this.keyIndex = 0;

		if(0 != count)
		{
			if(null != keyType)
			{
				if(keys.length < count)
					keys = new Object[count];
				if(null != valueType)
				{
					if(values.length < count)
						values = new Object[count];

					for(int i = 0; i < count; i++)
					{
						keys[i] = keyType.readBoundValue(this);
						values[i] = valueType.readBoundValue(this);
					}
				}
				else
				{
					// Only keys were decoded; valueIndex at Integer.MAX_VALUE makes getValue
					// return keys only.
					valueIndex = Integer.MAX_VALUE;
					for(int i = 0; i < count; i++)
					{
						keys[i] = keyType.readBoundValue(this);
						// The value's bytes must still be passed over so that the next key starts
						// at the right offset.
						skipBlock(this);
					}
				}
			}
			else
			{
				// keyIndex at Integer.MAX_VALUE makes getValue skip keys and return values only.
				keyIndex = Integer.MAX_VALUE;
				if(values.length < count)
					values = new Object[count];

				for(int i = 0; i < count; i++)
				{
					skipBlock(this);
					values[i] = valueType.readBoundValue(this);
				}
			}
		}
		return count;
	}

	@Override
	public Object getValue()
	{
		// Alternates key then value: keyIndex 0 <= valueIndex 0 gives keys[0]; next, 1 <= 0 fails,
		// giving values[0]; then come keys[1], values[1], and so on.
		if(keyIndex <= valueIndex)
			return keys[keyIndex++];
		return values[valueIndex++];
	}
	
	@Override
	public Object lookup(Object key) {
		// Linear scan in read order using the key handler's equality; the first matching key wins,
		// and null is returned when none matches.
		for(int i = 0; i < count; i++)
		{
			if(keyType.valuesEqual(key, keys[i]))
				return values[i];
		}
		return null;
	}
	
	// skips one length-prefixed element of the data
	private final void skipBlock(CassandraValue reader) throws CassandraSQLException {
		int length = data.length;
		if (length < position + 2)
			throw CassandraError.protocolError();
		
		// Reads a 4-byte big-endian length at position and jumps past that many bytes; for
		// example, a length of 6 read at offset 10 leaves position at 10+4+6 = 20.
		length = ((data[position++] & 0xFF) << 24) | ((data[position++] & 0xFF) << 16)	| ((data[position++] & 0xFF) << 8) | (data[position++] & 0xFF);
		position += length;

		// Rejects a length that runs past the end of data.
		if (data.length < position)
			throw CassandraError.protocolError();
	}
}
