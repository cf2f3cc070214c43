/*
 * Decodes a single-byte column value, either straight from the session's input stream or from a
 * bound value's byte array, and can render it as text. readValue and appendValue consume a
 * four-byte length and then the byte. readBoundValue reads the length through the injected
 * lengthDecoder and moves the value's offset past what it consumed.
 */
package dratalix.cassandracloud.adapter.cassandra.binary4;

import dratalix.cassandracloud.adapter.cassandra.AbstractValueHandler;
import dratalix.cassandracloud.adapter.cassandra.CassandraError;
import dratalix.cassandracloud.adapter.cassandra.CassandraValue;
import dratalix.cassandracloud.adapter.cassandra.NetworkReaderSource;
import dratalix.cassandracloud.adapter.cassandra.Session;
import dratalix.cassandracloud.adapter.cassandra.binary3.BigEndianIntCodec;
import dratalix.cassandracloud.adapter.cassandra.network.InputBuffer;
import dratalix.cassandracloud.sql.SqlDecodeException;

public class ByteCodec extends AbstractValueHandler {
	public static ByteCodec INSTANCE = new ByteCodec(new BigEndianIntCodec());
	
	NetworkReaderSource lengthDecoder;

	protected ByteCodec(NetworkReaderSource lengthDecoder) {
		this.lengthDecoder = lengthDecoder;
	}

	public Byte readValue(Session session) throws SqlDecodeException {
		final InputBuffer connection = session.connection;
		final int length = connection.readInt();
		// A length of zero or below means null, and no value byte follows, so nothing more is
		// read.
		if (length <= 0) return null;

		if (length != 1) session.throwProtocolError();
		return connection.readByte();
	}

	public Byte readBoundValue(CassandraValue value) throws SqlDecodeException {
		byte[] bytes = value.getBytes();
		// validate
		int limit = bytes.length;
		int p = value.getOffset();
		int length = lengthDecoder.prefixLength();
		// Every check here runs before setOffset, so a rejected value leaves its offset where it
		// was.
		if (limit < p + length)
			throw CassandraError.protocolError();

		int valueLength = lengthDecoder.readLength(bytes, p);
		p += length;
		// Exactly one value byte is required, and it must lie inside the array.
		if (1 != valueLength || limit < p + valueLength)
			throw CassandraError.protocolError();
		byte byteValue = bytes[p++];
		// commit
		value.setOffset(p);
		return byteValue;
	}

	public boolean valuesEqual(Object value, Object bindValue) {
		// Byte.equals is false whenever bindValue is not a Byte, even if the number is the same.
		return ((Byte) value).equals(bindValue);
	}

	public void appendValue(Session session, StringBuilder sb) {
		Byte byteValue = readValue(session);
		if (null == byteValue) sb.append("null");
    	else sb.append(byteValue);
	}	
}
