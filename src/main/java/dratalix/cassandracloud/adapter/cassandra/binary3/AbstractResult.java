/*
 * Base for collection decoders: readFrom pulls one length-prefixed blob off the network into data,
 * takes its first four bytes as the element count and leaves position just past them. Subclasses
 * then decode their elements from that offset, using the buffer and the offset that getBytes,
 * getOffset and setOffset expose.
 */
package dratalix.cassandracloud.adapter.cassandra.binary3;

import dratalix.cassandracloud.adapter.cassandra.CassandraError;
import dratalix.cassandracloud.adapter.cassandra.CassandraValue;
import dratalix.cassandracloud.adapter.cassandra.network.InputBuffer;
import dratalix.cassandracloud.sql.CassandraSQLException;
import dratalix.cassandrautil.CharsetConverter;

public abstract class AbstractResult implements CassandraValue 
{
	static String revision = "$Revision: #2 $";
		
	/**
	 * Default for subclasses that hand out no decoded elements; lookup likewise finds nothing
	 * here.
	 */
	public Object getValue() {
		return null;
	}

	public Object lookup(Object o) {
		return null;
	}
	
	public AbstractResult(CharsetConverter charsetConverter)
	{
		this.charsetConverter = charsetConverter;
	}
	
	@Override
	public void readFrom(InputBuffer reader) throws CassandraSQLException {
		// A length of zero or less marks an absent collection: data becomes null and count 0,
		// which readElements treats as no elements.
		int length = reader.readInt();
		cursor = 0;
		position = 4;
		if(length <= 0) {
			data = null;
			count = 0;
		}
		else
		{
			if(length < 4)
				throw CassandraError.protocolError();
			data = new byte[length];
			reader.readBytes(data, 0, length);
			// Big-endian element count; for example a length of 12 allows at most (12-4)/4 = 2
			// elements, so a count of 3 is rejected before any element is read.
			count = ((data[0] & 0xFF) << 24) | ((data[1] & 0xFF) << 16)	| ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
			// every element carries at least a 4 byte length prefix
			if(count < 0 || count > (length - 4) / 4)
				throw CassandraError.protocolError();
		}
	}

	@Override
	public byte[] getBytes() {
		return data;
	}
	
	@Override
	public int getOffset() {
		return position;
	}

	@Override
	public void setOffset(int length) {
		this.position = length;
	}

	@Override
	public CharsetConverter getCharsetConverter() {
		return charsetConverter;
	}

	public byte[] data;
	/**
	 * Offset of the next unread byte in data; it is reset to 4 on each readFrom and moved through
	 * setOffset.
	 */
	public int position;
	protected int cursor;
	protected int count;
	public CharsetConverter charsetConverter;
}
