/*
 * Decodes a date column sent as four bytes holding an unsigned day count whose zero, 1970-01-01,
 * sits at 2^31. readValue and readBoundValue turn the count into a calendar date and return its
 * epoch seconds as a DateValue. appendValue reads the same bytes from the stream but writes a
 * quoted yyyy-mm-dd literal. The stream paths reuse the calendar held by the session's connection
 * and clear it first, while the bound path builds its own calendar.
 */
package dratalix.cassandracloud.adapter.cassandra.binary4;

import java.sql.Date;
import java.util.Calendar;
import java.util.GregorianCalendar;

import dratalix.cassandracloud.adapter.cassandra.AbstractValueHandler;
import dratalix.cassandracloud.adapter.cassandra.CassandraError;
import dratalix.cassandracloud.adapter.cassandra.CassandraValue;
import dratalix.cassandracloud.adapter.cassandra.NetworkReaderSource;
import dratalix.cassandracloud.adapter.cassandra.Session;
import dratalix.cassandracloud.adapter.cassandra.binary3.BigEndianIntCodec;
import dratalix.cassandracloud.adapter.cassandra.network.InputBuffer;
import dratalix.cassandracloud.sql.SqlDecodeException;
import dratalix.cassandracloud.sql.types.DateValue;
import dratalix.cassandracloud.sql.types.TimestampValue;

public class DateCodec extends AbstractValueHandler {
	public static DateCodec INSTANCE = new DateCodec(new BigEndianIntCodec());
	
	NetworkReaderSource lengthDecoder;

	protected DateCodec(NetworkReaderSource lengthDecoder) {
		this.lengthDecoder = lengthDecoder;
	}

    private static final long SECONDS_PER_DAY = 60 * 60 * 24;


    public DateValue readValue(Session session) throws SqlDecodeException {
		final InputBuffer connection = session.connection;
		final int length = connection.readInt();
		if (length <= 0) return null;

		if (length != 4) session.throwProtocolError(); 

        // An unsigned integer representing days with epoch centered at 2^31.  (unix epoch
        // January 1, 1970)
        long value = connection.readInt();
        // Subtracting Integer.MIN_VALUE re-centres the count, and the (int) cast below wraps it
        // back into range. Raw 0x80000000 reads as -2147483648 and becomes 0, giving 1970-01-01.
        // Raw 0x7FFFFFFF reads as 2147483647, becomes 4294967295 and casts to -1, giving
        // 1969-12-31.
        value -= Integer.MIN_VALUE;

        GregorianCalendar utcDate = session.connection.connection.getCalendar();
        // Clearing drops fields left over from the shared calendar's earlier use, so only the date
        // set below counts.
        utcDate.clear();
        utcDate.set(Calendar.YEAR, 1970);
        utcDate.set(Calendar.MONTH, Calendar.JANUARY);
        utcDate.set(Calendar.DAY_OF_MONTH, 1);
        utcDate.add(Calendar.DAY_OF_YEAR, (int)value);

        // Integer division by 1000 keeps whole seconds at midnight of that day in the calendar's
        // time zone.
        long seconds = utcDate.getTimeInMillis() / 1000;
        return new DateValue(seconds);
	}	
	
	
    public DateValue readBoundValue(CassandraValue value) throws SqlDecodeException {
		byte[] bytes = value.getBytes();
		// validate
		int limit = bytes.length;
		int p = value.getOffset();
		int length = lengthDecoder.prefixLength();
		if (limit < p + length)
			throw CassandraError.protocolError();

		int valueLength = lengthDecoder.readLength(bytes, p);
		p += length;
		if (4 != valueLength || limit < p + valueLength)
			throw CassandraError.protocolError();
        // This is big-endian assembly. The top byte is left unmasked so it carries the sign,
        // giving the same signed int that readInt yields on the stream path.
        long dayandtime = ((bytes[p++]) << 24);
        dayandtime |= (bytes[p++] & 255) << 16;
        dayandtime |= (bytes[p++] & 255) << 8;
        dayandtime |= (bytes[p++] & 255);
		// commit
		value.setOffset(p);

        // An unsigned integer representing days with epoch centered at 2^31.  (unix epoch
        // January 1, 1970)
        dayandtime -= Integer.MIN_VALUE;

        GregorianCalendar utcDate = new GregorianCalendar();
        // A change date of Long.MIN_VALUE makes this calendar apply Gregorian rules to every date,
        // with no switch to Julian.
        utcDate.setGregorianChange(new Date(Long.MIN_VALUE));
        utcDate.clear();
        utcDate.set(Calendar.YEAR, 1970);
        utcDate.set(Calendar.MONTH, Calendar.JANUARY);
        utcDate.set(Calendar.DAY_OF_MONTH, 1);
        utcDate.add(Calendar.DAY_OF_YEAR, (int)dayandtime);

        long seconds = utcDate.getTimeInMillis() / 1000;
        return new DateValue(seconds);
    }

    public boolean valuesEqual(Object value, Object bindValue) {
		return ((TimestampValue) value).getSeconds() == ((TimestampValue) bindValue).getSeconds();
	}


    public void appendValue(Session session, StringBuilder sb) {
        final InputBuffer connection = session.connection;
        final int length = connection.readInt();
        if (length <= 0) { sb.append("null"); return; }
 
        if (length != 4) session.throwProtocolError();
        long value = connection.readInt();
        value -= Integer.MIN_VALUE;
        
        GregorianCalendar utcDate = session.connection.connection.getCalendar();
        utcDate.clear();
        utcDate.set(Calendar.YEAR, 1970);
        utcDate.set(Calendar.MONTH, Calendar.JANUARY);
        utcDate.set(Calendar.DAY_OF_MONTH, 1);
        utcDate.add(Calendar.DAY_OF_YEAR, (int)value);

        final int year = utcDate.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so January becomes 1.
        final int month = utcDate.get(Calendar.MONTH)+1;
        final int day = utcDate.get(Calendar.DAY_OF_MONTH);
        // pad the year to four digits
        sb.append("'0000");
        // This trims as many zeros as the year has digits. Year 987 leaves "'0", which then
        // becomes "'0987". Year 2024 leaves "'", which then becomes "'2024".
        sb.setLength(sb.length()-String.valueOf(year).length());
        sb.append(year).append('-').append(month<10?"0"+month:month)
        .append('-').append(day<10?"0"+day:day).append("'");
	}	
}
