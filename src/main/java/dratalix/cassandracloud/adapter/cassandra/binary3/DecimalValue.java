/*
 * Varint-based decoder that reads 4-byte length prefixes through BigEndianIntCodec and renders the
 * decoded value as text.
 */
package dratalix.cassandracloud.adapter.cassandra.binary3;

import java.math.BigDecimal;

import dratalix.cassandracloud.adapter.cassandra.NetworkReaderSource;
import dratalix.cassandracloud.adapter.cassandra.Session;
import dratalix.cassandracloud.adapter.cassandra.binary2.VarintCodec;

public class DecimalValue extends VarintCodec
{
	static public DecimalValue INSTANCE = new DecimalValue(new BigEndianIntCodec());
	NetworkReaderSource reader;
	
	DecimalValue(NetworkReaderSource reader)
	{
		super(reader);
	}

	@Override
	public void appendValue(Session session, StringBuilder builder)
	{
		// A null value prints as the word null; any other value is appended through BigDecimal's
		// string form.
		BigDecimal val = readValue(session);
		if(val == null)
			builder.append("null");
		else
			builder.append(val);
	}
}
