/*
 * Prepares the inherited request header writer for a connection, with protocol version byte 0x04
 * set after the superclass constructor.
 */
package dratalix.cassandracloud.adapter.cassandra.binary4;

import dratalix.cassandracloud.adapter.cassandra.binary3.RequestHeaderWriter;
import dratalix.cassandracloud.adapter.cassandra.network.Connection;

public class ErrorResponse extends RequestHeaderWriter {

	public ErrorResponse(Connection connection) {
		super(connection);

		protocolVersion = 0x04;

	}

}
