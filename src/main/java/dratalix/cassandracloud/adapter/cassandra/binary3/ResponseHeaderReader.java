/*
 * Parses the 9-byte version 3 response frame header, checking its version, flags and stream id. It
 * also records frameEnd for reading the body and returns the opcode.
 */
package dratalix.cassandracloud.adapter.cassandra.binary3;

import dratalix.cassandracloud.adapter.cassandra.ProtocolVersionException;
import dratalix.cassandracloud.adapter.cassandra.binary2.ResultDecoder;

public class ResponseHeaderReader extends ResultDecoder
{
	public static String revision = "$Revision: #7 $";

	public ResponseHeaderReader(dratalix.cassandracloud.adapter.cassandra.network.Connection connection)
	{
		super(connection);
		this.expectedVersion = -125;
	}
	
	@Override
	public int readFrame(int version)
	{
		short received_stream_id;
		byte received_opcode;
		int length;

		byte received_version = connection.readByte();
		// The version byte must equal expectedVersion exactly; otherwise a
		// ProtocolVersionException carries both values.
		if(received_version != this.expectedVersion)
			throw new ProtocolVersionException(this.expectedVersion, received_version);

		int flags = connection.readByte();
		if(flags != 0)
			throwProtocolError();

		received_stream_id = connection.readShort();
		received_opcode = connection.readByte();

		length = connection.readInt();
		// Frame end measured from the frame start: 9 header bytes plus the body length.
		frameEnd = length + 9;

		// Opcode 0 is handled as a server error before the stream id is compared.
		if(received_opcode == 0)
			throwServerError();

		// The version argument is compared with the stream id read from the frame.
		if(version != received_stream_id)
			throwProtocolError();
		
		return received_opcode;
	}
}
