/*
 * Decodes a time column sent as eight bytes holding nanoseconds since midnight. readValue and
 * readBoundValue split the count into whole seconds and leftover nanoseconds in a TimeValue.
 * appendValue reads the same bytes from the stream and writes HH:MM:SS.nnnnnnnnn text. valuesEqual
 * requires both the seconds and the nanos parts to match.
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
import dratalix.cassandracloud.sql.types.TimeValue;

public class TimeCodec extends AbstractValueHandler {
	public static TimeCodec INSTANCE = new TimeCodec(new BigEndianIntCodec());
	
	NetworkReaderSource lengthDecoder;

	protected TimeCodec(NetworkReaderSource lengthDecoder) {
		this.lengthDecoder = lengthDecoder;
	}

    public TimeValue readValue(Session session) throws SqlDecodeException {
		final InputBuffer connection = session.connection;
		final int length = connection.readInt();
		if (length <= 0) return null;

		if (length != 8) session.throwProtocolError();
		long value = connection.readLong();

		// Dividing by 10^9 gives the seconds, and the remainder gives the nanoseconds:
		// 3723000000005 yields 3723 seconds and 5 nanoseconds.
		return new TimeValue((int)(value / 1000000000), (int)(value % 1000000000), 0);
	}	

	public TimeValue readBoundValue(CassandraValue value) throws SqlDecodeException {
		byte[] bytes = value.getBytes();
		// validate
		int limit = bytes.length;
		int p = value.getOffset();
		int length = lengthDecoder.prefixLength();
		if (limit < p + length)
			throw CassandraError.protocolError();

		int valueLength = lengthDecoder.readLength(bytes, p);
		p += length;
		if (8 != valueLength || limit < p + valueLength)
			throw CassandraError.protocolError();
		// This is big-endian assembly. Every byte after the first is masked so its sign does not
		// spread into the higher bits.
		Long longValue = (((long) bytes[p++]) << 56)
				| (((long) (bytes[p++] & 255)) << 48)
				| (((long) (bytes[p++] & 255)) << 40)
				| (((long) (bytes[p++] & 255)) << 32)
				| (((long) (bytes[p++] & 255)) << 24)
				| (((long) (bytes[p++] & 255)) << 16)
				| (((long) (bytes[p++] & 255)) << 8)
				| (((long) (bytes[p++])) & 255);
		// commit
		value.setOffset(p);
		return new TimeValue((int)(longValue / 1000000000), (int)(longValue % 1000000000), 0);
	}

	public boolean valuesEqual(Object value, Object bindValue) {
		return ((TimeValue) value).getSeconds() == ((TimeValue) bindValue).getSeconds()
				&& ((TimeValue) value).getNanos() == ((TimeValue) bindValue).getNanos();
	}


    public void appendValue(Session session, StringBuilder sb) {
        final InputBuffer connection = session.connection;
        final int length = connection.readInt();
        // A length of zero or less writes the literal null and reads nothing more.
        if (length <= 0) { sb.append("null"); return; }

        if (length != 8) session.throwProtocolError();
        long value = connection.readLong();
        // value is nanoseconds since midnight, written as HH:MM:SS.nnnnnnnnn
        long nanos = value % 1000000000;
        long seconds = value / 1000000000;
        // Adding 10^9 and then dropping the leading digit pads nanos to nine digits: 5 becomes
        // "1000000005", then "000000005".
        String nanosAsStr = Long.toString(nanos + 1000000000);
        String fractionPart = nanosAsStr.substring(1);
        long secondsWithinMinute = seconds % 60;
        long minutes = seconds / 60;
        long minutesWithinHour = minutes % 60;
        // Hours are what remains after minutes are divided by 60, with no wrap at 24.
        long hours = minutes / 60;
        // Each field under 10 gets a leading zero, so 3723000000005 is written as
        // 01:02:03.000000005.
        sb.append(hours<10?"0"+hours:hours).append(':').append(minutesWithinHour<10?"0"+minutesWithinHour:minutesWithinHour)
        .append(':').append(secondsWithinMinute<10?"0"+secondsWithinMinute:secondsWithinMinute);
        sb.append('.').append(fractionPart);
	}	
}
