/*
 * Session for the version 3 protocol that chooses which collection decoder a column gets and
 * numbers outgoing requests. Sets become ArrayResult, lists become IndexedResult with their flag
 * passed through, and maps become MapResult. Stream ids come from nextStreamId.
 */
package dratalix.cassandracloud.adapter.cassandra.binary3;

import dratalix.cassandracloud.adapter.cassandra.CassandraColumn;
import dratalix.cassandracloud.adapter.cassandra.CassandraValue;
import dratalix.cassandracloud.adapter.cassandra.CassandraConnectionProperties;
import dratalix.cassandracloud.adapter.cassandra.binary2.BinaryProtocolSession;
import dratalix.cassandracloud.adapter.cassandra.network.Connection;
import dratalix.cassandrautil.CharsetConverter;

// *****************************************************************************
//
//	Version 3 protocol 
//
// *****************************************************************************

public class BinaryResultFactory extends BinaryProtocolSession
{
	public BinaryResultFactory(Connection con, CassandraConnectionProperties settings)
	{
		super(con, settings);
	}

	@Override
	protected int nextStreamId() {
		// Wraps within 0..127: after 126 comes 127, then 128 & 127 = 0, so ids repeat every 128
		// requests.
		streamId = ++streamId & 127;
		return streamId;
	}
	
	@Override
	public CassandraValue createSetDecoder(CharsetConverter charsetConverter, CassandraColumn column) {
		return new ArrayResult(charsetConverter, column);
	}

	@Override
	public CassandraValue createListDecoder(CharsetConverter charsetConverter, CassandraColumn column, boolean isProperty) {
		// isProperty makes IndexedResult also return each element's index after its value.
		return new IndexedResult(charsetConverter, column, isProperty);
	}

	@Override
	public CassandraValue createMapDecoder(CharsetConverter charsetConverter, CassandraColumn keyColumn, CassandraColumn valueColumn) {
		return new MapResult(charsetConverter, keyColumn, valueColumn);
	}
}
