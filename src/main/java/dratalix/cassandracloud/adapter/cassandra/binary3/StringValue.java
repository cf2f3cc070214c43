/*
 * Variant of UuidCodec that reads 4-byte length prefixes through BigEndianIntCodec and appends its
 * decoded value as text.
 */
package dratalix.cassandracloud.adapter.cassandra.binary3;

import dratalix.cassandracloud.adapter.cassandra.NetworkReaderSource;
import dratalix.cassandracloud.adapter.cassandra.Session;
import dratalix.cassandracloud.adapter.cassandra.binary2.UuidCodec;

public class StringValue extends UuidCodec
{
	static public StringValue INSTANCE = new StringValue(new BigEndianIntCodec());
	NetworkReaderSource reader;
	
	StringValue(NetworkReaderSource reader)
	{
		super(reader);
	}

	@Override
	public void appendValue(Session session, StringBuilder builder)
	{
		// A null read prints as the word null; any other string is appended as it is.
		String val = readValue(session);
		if(val == null)
			builder.append("null");
		else
			builder.append(val);
	}
}
