/*
 * Decodes raw binary column values into BinaryData, either streamed from the session's connection
 * behind a 4-byte length or copied out of a bound value's byte array behind a prefix read by the
 * NetworkReaderSource. Streamed reads go through readFully, which grows its buffer in steps
 * instead of allocating the declared length at once.
 */
package dratalix.cassandracloud.adapter.cassandra.binary2;

import java.util.Arrays;

import dratalix.cassandracloud.adapter.cassandra.AbstractValueHandler;
import dratalix.cassandracloud.adapter.cassandra.CassandraError;
import dratalix.cassandracloud.adapter.cassandra.CassandraValue;
import dratalix.cassandracloud.adapter.cassandra.NetworkReaderSource;
import dratalix.cassandracloud.adapter.cassandra.Session;
import dratalix.cassandracloud.adapter.cassandra.network.InputBuffer;
import dratalix.cassandracloud.sql.DriverException;
import dratalix.cassandracloud.sql.types.BinaryData;

public class BytesCodec extends AbstractValueHandler {
    public static BytesCodec INSTANCE = new BytesCodec(new ShortLengthReader());
    NetworkReaderSource reader;
    private static final int CHUNK_SIZE = 8192;

    protected BytesCodec(NetworkReaderSource reader) {
        this.reader = reader;
    }

    @Override
    public BinaryData readValue(Session decoder) throws DriverException {
        InputBuffer channel = decoder.connection;
        int length = channel.readInt();
        // Only a negative length is NULL here; a length of 0 yields an empty BinaryData, whereas
        // the fixed-width codecs treat 0 as NULL too.
        if (0 > length) {
            return null;
        }
        byte[] bytes = readFully(channel, length);
        return new BinaryData(bytes, false);
    }

    /**
     * Starts with at most CHUNK_SIZE bytes and doubles the buffer, capped at length, each time it
     * fills, so memory grows with the data actually read; e.g. length 20000 goes 8192, 16384,
     * 20000. Length 0 returns an empty array without reading.
     */
    private static byte[] readFully(InputBuffer channel, int length) throws DriverException {
        byte[] bytes = new byte[Math.min(length, CHUNK_SIZE)];
        int filled = 0;
        while (filled < length) {
            if (filled == bytes.length) {
                // Doubling in long arithmetic with 2L cannot overflow int before the cap by length
                // is applied.
                bytes = Arrays.copyOf(bytes, (int)Math.min(length, 2L * bytes.length));
            }
            int count = bytes.length - filled;
            channel.readBytes(bytes, filled, count);
            filled += count;
        }
        return bytes;
    }

    @Override
    public BinaryData readBoundValue(CassandraValue ctx) throws DriverException {
        byte[] bytes = ctx.getBytes();
        int size = bytes.length;
        int offset = ctx.getOffset();
        int prefixLength = reader.prefixLength();
        // The prefix must fit in the array before its length can be read.
        if (size < offset + prefixLength) {
            throw CassandraError.protocolError();
        }
        int valueSize = reader.readLength(bytes, offset);
        int pos = offset + prefixLength;
        // The whole value must lie inside the array; on either failure the offset is left
        // unchanged.
        if (size < pos + valueSize) {
            throw CassandraError.protocolError();
        }
        byte[] value = new byte[valueSize];
        System.arraycopy(bytes, pos, value, 0, valueSize);
        // Moves past the value so the next codec reads the following field.
        ctx.setOffset(pos + valueSize);
        return new BinaryData(value, false);
    }

    @Override
    public boolean valuesEqual(Object v1, Object v2) {
        // Two nulls compare equal; otherwise BinaryData.equals decides.
        if (null == v1 && null == v2) {
            return true;
        }
        return ((BinaryData)v1).equals(v2);
    }
}
