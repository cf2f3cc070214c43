/*
 * Decodes decimal column values as BigDecimal from a 4-byte big-endian scale followed by a
 * two's-complement unscaled integer. readValue reads both from the session's connection, using
 * readFully for the unscaled bytes, and readBoundValue parses the same layout from a bound value's
 * byte array after a length prefix whose size comes from the NetworkReaderSource, then moves the
 * offset past it.
 */
package dratalix.cassandracloud.adapter.cassandra.binary2;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Arrays;

import dratalix.cassandracloud.adapter.cassandra.AbstractValueHandler;
import dratalix.cassandracloud.adapter.cassandra.CassandraError;
import dratalix.cassandracloud.adapter.cassandra.CassandraValue;
import dratalix.cassandracloud.adapter.cassandra.NetworkReaderSource;
import dratalix.cassandracloud.adapter.cassandra.Session;
import dratalix.cassandracloud.adapter.cassandra.network.InputBuffer;
import dratalix.cassandracloud.sql.DriverException;

public class DecimalCodec extends AbstractValueHandler {
    public static DecimalCodec INSTANCE = new DecimalCodec(new ShortLengthReader());
    NetworkReaderSource reader;
    private static final int CHUNK_SIZE = 8192;

    protected DecimalCodec(NetworkReaderSource reader) {
        this.reader = reader;
    }

    @Override
    public BigDecimal readValue(Session decoder) throws DriverException {
        InputBuffer channel = decoder.connection;
        int length = channel.readInt();
        if (length <= 0) {
            return null;
        }
        // Five bytes is the minimum: four for the scale and at least one for the unscaled value,
        // since BigInteger rejects an empty byte array.
        if (length < 5) {
            decoder.throwProtocolError();
        }
        // 4-byte scale followed by the unscaled value
        int scale = channel.readInt();
        byte[] bytes = readFully(channel, length - 4);
        // E.g. scale 2 with unscaled bytes 0x04 0xD2 (1234) gives 12.34.
        return new BigDecimal(new BigInteger(bytes), scale);
    }

    /**
     * Starts with at most CHUNK_SIZE bytes and doubles up to length as the buffer fills; length 0
     * returns an empty array.
     */
    private static byte[] readFully(InputBuffer channel, int length) throws DriverException {
        byte[] bytes = new byte[Math.min(length, CHUNK_SIZE)];
        int filled = 0;
        while (filled < length) {
            if (filled == bytes.length) {
                bytes = Arrays.copyOf(bytes, (int)Math.min(length, 2L * bytes.length));
            }
            int count = bytes.length - filled;
            channel.readBytes(bytes, filled, count);
            filled += count;
        }
        return bytes;
    }

    @Override
    public BigDecimal readBoundValue(CassandraValue ctx) throws DriverException {
        byte[] bytes = ctx.getBytes();
        int size = bytes.length;
        int offset = ctx.getOffset();
        int prefixLength = reader.prefixLength();
        if (size < offset + prefixLength) {
            throw CassandraError.protocolError();
        }
        int valueSize = reader.readLength(bytes, offset);
        int pos = offset + prefixLength;
        // Same five-byte minimum as the stream path, plus the value must end inside the array.
        if (valueSize < 5 || size < pos + valueSize) {
            throw CassandraError.protocolError();
        }
        // The first byte is left unmasked so its sign extends, making the scale a signed int; the
        // other three are masked to stay 0 to 255.
        int scale = (bytes[pos] << 24)
                | ((bytes[pos + 1] & 0xFF) << 16)
                | ((bytes[pos + 2] & 0xFF) << 8)
                | ((bytes[pos + 3] & 0xFF));
        // Everything after the 4 scale bytes is the unscaled integer.
        byte[] value = new byte[valueSize - 4];
        System.arraycopy(bytes, pos + 4, value, 0, valueSize - 4);
        BigInteger integer = new BigInteger(value);
        ctx.setOffset(pos + valueSize);
        return new BigDecimal(integer, scale);
    }

    @Override
    public boolean valuesEqual(Object v1, Object v2) {
        // BigDecimal.equals also compares scale, so 1.0 and 1.00 are not equal.
        return ((BigDecimal)v1).equals(v2);
    }
}
