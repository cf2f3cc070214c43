/*
 * Reads and checks the nine-byte header of a version 4 response frame, then skips any server
 * warnings so the caller can read the body next. readFrame returns the opcode and records frameEnd
 * as the header size plus the body length.
 */
package dratalix.cassandracloud.adapter.cassandra.binary4;

import dratalix.cassandracloud.adapter.cassandra.ProtocolVersionException;
import dratalix.cassandracloud.adapter.cassandra.binary3.ResponseHeaderReader;
import dratalix.cassandracloud.adapter.cassandra.network.Connection;

public class ResultHeader extends ResponseHeaderReader {
	public static String REVISION2 = "$Revision: #2 $";

	public ResultHeader(Connection connection) {
		super(connection);

		// 0x84 is version 4 with the high bit set.
		expectedVersion = (byte) 0x84;
	}

	public static final byte NO_FLAGS = 0x00;
	public static final byte COMPRESSED_FLAG  = 0x01;
	public static final byte TRACING_FLAG = 0x02;
	public static final byte CUSTOM_PAYLOAD_FLAG = 0x04;
	public static final byte WARNING_FLAG = 0x08;

	public int readFrame(int streamId) {
		byte version = connection.readByte();

		if (version != expectedVersion)
			throw new ProtocolVersionException(expectedVersion, version);

		byte flags = connection.readByte();
		// Only no flags or the warning flag alone are accepted. Compression, tracing and custom
		// payload frames are rejected.
		if (NO_FLAGS != flags && WARNING_FLAG != flags) throwProtocolError();

		short requestId = connection.readShort();

		byte opcode = connection.readByte();

		int length = connection.readInt();
		// 9 bytes of frame header precede the body
		frameEnd = 9 + length;

		// Opcode 0 is raised as a server error before the stream id is compared.
		if (opcode == 0) {
			throwServerError();
		}
		if (streamId != requestId) {
			throwProtocolError();
		}

		if (flags == WARNING_FLAG) {
			short warnings = connection.readShort();
			for (int i = 1; i <= warnings; i++) {
				connection.readShortString(); // warning i of n
			}
		}

		return opcode;
	}

}
