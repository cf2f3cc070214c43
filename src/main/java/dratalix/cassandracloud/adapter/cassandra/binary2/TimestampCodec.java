/*
 * Decodes 8-byte signed millisecond counts into TimestampValue, split into whole seconds and
 * nanoseconds within that second. Both read paths floor toward negative infinity so the nanosecond
 * part stays between 0 and 999000000: readValue corrects Java's remainder by hand, while
 * readBoundValue uses Math.floorDiv and Math.floorMod.
 */
package dratalix.cassandracloud.adapter.cassandra.binary2;

import dratalix.cassandracloud.adapter.cassandra.AbstractValueHandler;
import dratalix.cassandracloud.adapter.cassandra.CassandraError;
import dratalix.cassandracloud.adapter.cassandra.CassandraValue;
import dratalix.cassandracloud.adapter.cassandra.NetworkReaderSource;
import dratalix.cassandracloud.adapter.cassandra.Session;
import dratalix.cassandracloud.adapter.cassandra.network.InputBuffer;
import dratalix.cassandracloud.sql.DriverException;
import dratalix.cassandracloud.sql.types.TimestampValue;

public class TimestampCodec extends AbstractValueHandler {
    public static TimestampCodec INSTANCE = new TimestampCodec(new ShortLengthReader());
    NetworkReaderSource reader;

    protected TimestampCodec(NetworkReaderSource reader) {
        this.reader = reader;
    }

    @Override
    public TimestampValue readValue(Session decoder) throws DriverException {
        InputBuffer channel = decoder.connection;
        int length = channel.readInt();
        // A zero or negative length is NULL.
        if (length > 0) {
            if (length != 8) {
                decoder.throwProtocolError();
            }
            // milliseconds split into seconds and a non-negative nanosecond part
            long millis = channel.readLong();
            long seconds = millis / 1000;
            int milliPart = (int)(millis % 1000);
            // Java's % keeps the dividend's sign, so millis -1 gives seconds 0 and remainder -1,
            // corrected here to seconds -1 and 999.
            if (milliPart < 0) {
                milliPart = 1000 + milliPart;
                --seconds;
            }
            // Milliseconds become nanoseconds, e.g. 999 gives 999000000.
            return new TimestampValue(seconds, milliPart * 1000000);
        }
        return null;
    }

    @Override
    public TimestampValue readBoundValue(CassandraValue ctx) throws DriverException {
        byte[] bytes = ctx.getBytes();
        int size = bytes.length;
        int offset = ctx.getOffset();
        int prefixLength = reader.prefixLength();
        if (size < offset + prefixLength) {
            throw CassandraError.protocolError();
        }
        int valueSize = reader.readLength(bytes, offset);
        int pos = offset + prefixLength;
        if (8 != valueSize || size < pos + valueSize) {
            throw CassandraError.protocolError();
        }
        long millis = (((long)bytes[pos++] << 56) |
                ((long)(bytes[pos++] & 0xFF) << 48) |
                ((long)(bytes[pos++] & 0xFF) << 40) |
                ((long)(bytes[pos++] & 0xFF) << 32) |
                ((long)(bytes[pos++] & 0xFF) << 24) |
                ((long)(bytes[pos++] & 0xFF) << 16) |
                ((long)(bytes[pos++] & 0xFF) << 8) |
                ((long)(bytes[pos++] & 0xFF)));
        ctx.setOffset(pos);
        // floorDiv and floorMod give the same split as readValue: millis -1500 gives seconds -2
        // and 500 ms, i.e. 500000000 nanos.
        return new TimestampValue(Math.floorDiv(millis, 1000L), (int)Math.floorMod(millis, 1000L) * 1000000);
    }

    @Override
    public boolean valuesEqual(Object v1, Object v2) {
        // Equal only when both the seconds and the nanoseconds match.
        return ((TimestampValue)v1).getSeconds() == ((TimestampValue)v2).getSeconds()
                && ((TimestampValue)v1).getNanos() == ((TimestampValue)v2).getNanos();
    }
}
