/*
 * Decodes 4-byte float column values, read as a big-endian int bit pattern from the session's
 * connection or from a bound value's byte array, and widens each to Double. Bound reads check that
 * the length prefix and the 4 value bytes fit before advancing the offset.
 */
package dratalix.cassandracloud.adapter.cassandra.binary2;

import dratalix.cassandracloud.adapter.cassandra.AbstractValueHandler;
import dratalix.cassandracloud.adapter.cassandra.CassandraError;
import dratalix.cassandracloud.adapter.cassandra.CassandraValue;
import dratalix.cassandracloud.adapter.cassandra.NetworkReaderSource;
import dratalix.cassandracloud.adapter.cassandra.Session;
import dratalix.cassandracloud.adapter.cassandra.network.InputBuffer;
import dratalix.cassandracloud.sql.DriverException;

public class FloatCodec extends AbstractValueHandler {
    public static FloatCodec INSTANCE = new FloatCodec(new ShortLengthReader());
    NetworkReaderSource reader;

    protected FloatCodec(NetworkReaderSource reader) {
        this.reader = reader;
    }

    @Override
    public Double readValue(Session decoder) throws DriverException {
        InputBuffer channel = decoder.connection;
        int length = channel.readInt();
        // A zero or negative length is NULL.
        if (length > 0) {
            if (length != 4) {
                decoder.throwProtocolError();
            }
            // Widening float to double is exact, so the returned Double holds the same value.
            return (double)Float.intBitsToFloat(channel.readInt());
        }
        return null;
    }

    @Override
    public Double readBoundValue(CassandraValue ctx) throws DriverException {
        byte[] bytes = ctx.getBytes();
        int size = bytes.length;
        int offset = ctx.getOffset();
        int prefixLength = reader.prefixLength();
        if (size < offset + prefixLength) {
            throw CassandraError.protocolError();
        }
        int valueSize = reader.readLength(bytes, offset);
        int pos = offset + prefixLength;
        // Exactly 4 value bytes are accepted, and they must end inside the array.
        if (4 != valueSize || size < pos + valueSize) {
            throw CassandraError.protocolError();
        }
        // The unmasked top byte carries the sign; e.g. 3F 80 00 00 is the bit pattern of 1.0f.
        int value = (bytes[pos++] << 24)
                | ((bytes[pos++] & 0xFF) << 16)
                | ((bytes[pos++] & 0xFF) << 8)
                | ((bytes[pos++] & 0xFF));
        ctx.setOffset(pos);
        return (double)Float.intBitsToFloat(value);
    }

    @Override
    public boolean valuesEqual(Object v1, Object v2) {
        // Values are compared as Double because both read methods return Double.
        return ((Double)v1).equals(v2);
    }
}
