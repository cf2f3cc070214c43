/*
 * Decodes 8-byte double column values by reading the IEEE-754 bit pattern as a big-endian long,
 * either from the session's connection or from a bound value's byte array behind a length prefix,
 * and converting it with Double.longBitsToDouble. The bound path checks that the prefix and
 * exactly 8 value bytes fit before advancing the offset.
 */
package dratalix.cassandracloud.adapter.cassandra.binary2;

import dratalix.cassandracloud.adapter.cassandra.AbstractValueHandler;
import dratalix.cassandracloud.adapter.cassandra.CassandraError;
import dratalix.cassandracloud.adapter.cassandra.CassandraValue;
import dratalix.cassandracloud.adapter.cassandra.NetworkReaderSource;
import dratalix.cassandracloud.adapter.cassandra.Session;
import dratalix.cassandracloud.adapter.cassandra.network.InputBuffer;
import dratalix.cassandracloud.sql.DriverException;

public class DoubleCodec extends AbstractValueHandler {
    public static DoubleCodec INSTANCE = new DoubleCodec(new ShortLengthReader());
    NetworkReaderSource reader;

    protected DoubleCodec(NetworkReaderSource reader) {
        this.reader = reader;
    }

    @Override
    public Double readValue(Session decoder) throws DriverException {
        InputBuffer channel = decoder.connection;
        int length = channel.readInt();
        // A zero or negative length is NULL.
        if (length > 0) {
            if (length != 8) {
                decoder.throwProtocolError();
            }
            return Double.longBitsToDouble(channel.readLong());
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
        // Any length other than 8 is rejected before bytes are read, as is a value running past
        // the end of the array.
        if (8 != valueSize || size < pos + valueSize) {
            throw CassandraError.protocolError();
        }
        // Only the top byte is unmasked; masking the others keeps their sign bits from spreading
        // into higher bytes.
        Long result = (((long)bytes[pos++] << 56) |
                ((long)(bytes[pos++] & 0xFF) << 48) |
                ((long)(bytes[pos++] & 0xFF) << 40) |
                ((long)(bytes[pos++] & 0xFF) << 32) |
                ((long)(bytes[pos++] & 0xFF) << 24) |
                ((long)(bytes[pos++] & 0xFF) << 16) |
                ((long)(bytes[pos++] & 0xFF) << 8) |
                ((long)(bytes[pos++] & 0xFF)));
        // pos has been stepped eight times, so it now points just past the value.
        ctx.setOffset(pos);
        return Double.longBitsToDouble(result);
    }

    @Override
    public boolean valuesEqual(Object v1, Object v2) {
        // Double.equals compares bit patterns, so NaN equals NaN while 0.0 and -0.0 differ.
        return ((Double)v1).equals(v2);
    }
}
