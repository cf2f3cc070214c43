/*
 * Decodes a two-byte smallint column value from the session's input stream or from a bound value's
 * byte array, and can render it as text. readValue and appendValue consume a four-byte length and
 * then a big-endian short. readBoundValue reads the length through lengthDecoder and advances the
 * value's offset only after every check passes.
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

public class ShortCodec extends AbstractValueHandler {
	public static ShortCodec INSTANCE = new ShortCodec(new BigEndianIntCodec());

	NetworkReaderSource lengthDecoder;

	protected ShortCodec(NetworkReaderSource lengthDecoder) {
		this.lengthDecoder = lengthDecoder;
	}

	public Short readValue(Session session) throws SqlDecodeException {
		final InputBuffer connection = session.connection;
		final int length = connection.readInt();
		// A zero or negative length is null, with no payload bytes after it.
		if (length <= 0) return null;

		if (length != 2) session.throwProtocolError();
		return connection.readShort();
	}

	public Short readBoundValue(CassandraValue value) throws SqlDecodeException {
		byte[] bytes = value.getBytes();
		// validate
		int limit = bytes.length;
		int p = value.getOffset();
		int length = lengthDecoder.prefixLength();
		if (limit < p + length)
			throw CassandraError.protocolError();

		int valueLength = lengthDecoder.readLength(bytes, p);
		p += length;
		if (2 != valueLength || limit < p + valueLength)
			throw CassandraError.protocolError();
		// Masking each byte with 255 stops sign extension. Bytes 0xFF 0xFE give 0xFFFE, which the
		// cast turns into -2.
		short shortValue = (short) (((bytes[p++] & 255) << 8) | ((bytes[p++] & 255)));
		// commit
		value.setOffset(p);
		return shortValue;
	}

	public boolean valuesEqual(Object value, Object bindValue) {
		// Short.equals is false for any bindValue that is not a Short.
		return ((Short) value).equals(bindValue);
	}

	public void appendValue(Session session, StringBuilder sb) {
		Short shortValue = readValue(session);
		if (null == shortValue)
			sb.append("null");
		else
			sb.append(shortValue);
	}
}
