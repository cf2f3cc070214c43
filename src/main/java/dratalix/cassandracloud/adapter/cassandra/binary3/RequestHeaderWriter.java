/*
 * Writes the 9-byte version 3 request header and later patches in the body length. writeHeader
 * runs first, then the body is written, then fixBodyLength.
 */
package dratalix.cassandracloud.adapter.cassandra.binary3;

import dratalix.cassandracloud.adapter.cassandra.binary2.RequestWriter;
import dratalix.cassandracloud.adapter.cassandra.network.Connection;

public class RequestHeaderWriter extends RequestWriter
{
	private static final int HEADER_SIZE = 9;
	private static final int MESSAGE_TYPE = 5;

	public RequestHeaderWriter(Connection conx)
	{
		super(conx);
		this.protocolVersion = 3;
	}

	@Override
	protected void writeHeader(byte opCode, int streamId) {
		connection.clearAndReserve(0);
		connection.writeByte(protocolVersion);
		connection.writeByte((byte)0);
		// Stream ids are masked to 15 bits.
		connection.writeShort((short)(streamId & 0x7fff));
		connection.writeByte(opCode);
		// Placeholder for the body length, overwritten later by fixBodyLength.
		connection.writeInt(0);
	}

	@Override
	public void fixBodyLength() {
		int end = connection.getPos();
		int length = end - HEADER_SIZE;
		if(length < 0)
			length = 0;
		// The length field sits after the version, flags, stream id and opcode bytes: 1+1+2+1 = 5.
		// For example, an end at 29 writes 20 and then restores position 29.
		connection.setPos(MESSAGE_TYPE);		// go back to the body length field
		connection.writeInt(length);
		connection.setPos(end);
	}
}
