/*
 * Turns a 16-byte UUID value into lowercase hyphenated hex text, reading either from the session's
 * input buffer or from a length-prefixed slice of a byte array at the context's offset. readValue
 * reads an int length, returns null for zero or negative and reads the bytes through readFully.
 * readBoundValue reads the length with the configured length reader, checks bounds and advances
 * the offset past the value.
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

public class TimeUuidCodec extends AbstractValueHandler {
    public static TimeUuidCodec INSTANCE = new TimeUuidCodec(new ShortLengthReader());
    NetworkReaderSource reader;
    private static final int CHUNK_SIZE = 8192;
    /**
     * Maps a nibble 0..15 to its lowercase hex character; each byte yields its high nibble first,
     * so byte 0xA7 gives 'a' then '7'.
     */
    final static byte[] HEX_DIGITS = {
            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
    };

    protected TimeUuidCodec(NetworkReaderSource reader) {
        this.reader = reader;
    }

    @Override
    public String readValue(Session decoder) throws DriverException {
        InputBuffer channel = decoder.connection;
        int length = channel.readInt();
        if (length <= 0) {
            return null;
        }
        if (length != 16) {
            decoder.throwProtocolError();
        }
        byte[] bytes = readFully(channel, length);
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < 16; ++i) {
            // Dashes before bytes 4, 6, 8 and 10 split the 32 hex digits into groups of 8, 4, 4, 4
            // and 12.
            if (i == 4 || i == 6 || i == 8 || i == 10) {
                builder.append('-');
            }
            builder.append((char)HEX_DIGITS[(bytes[i] & 0xf0) >> 4])
                    .append((char)HEX_DIGITS[(bytes[i] & 0xf)]);
        }
        return builder.toString();
    }

    private static byte[] readFully(InputBuffer channel, int length) throws DriverException {
        // Starts at no more than CHUNK_SIZE bytes and doubles up to length, so a large stated
        // length is not allocated at once; length 20000 grows 8192, 16384, 20000. The long product
        // keeps the doubling from overflowing int.
        byte[] bytes = new byte[Math.min(length, CHUNK_SIZE)];
        int filled = 0;
        while (filled < length) {
            if (filled == bytes.length) {
                bytes = Arrays.copyOf(bytes, (int)Math.min(length, 2L * bytes.length));
            }
            int count = bytes.length - filled;
            // Each pass asks readBytes for all the unfilled space of the current array, then
            // counts that space as filled.
            channel.readBytes(bytes, filled, count);
            filled += count;
        }
        return bytes;
    }

    @Override
    public String readBoundValue(CassandraValue ctx) throws DriverException {
        byte[] bytes = ctx.getBytes();
        int size = bytes.length;
        int offset = ctx.getOffset();
        StringBuilder builder = new StringBuilder();
        int prefixLength = reader.prefixLength();
        // The prefix and then the whole value must lie inside the array; otherwise a protocol
        // error is thrown and the context offset is left as it was.
        if (size < offset + prefixLength) {
            throw CassandraError.protocolError();
        }
        int valueSize = reader.readLength(bytes, offset);
        int pos = offset + prefixLength;
        if (size < pos + valueSize) {
            throw CassandraError.protocolError();
        }
        if (16 == valueSize) {
            for (int i = 0; i < 16; ++i) {
                if (i == 4 || i == 6 || i == 8 || i == 10) {
                    builder.append('-');
                }
                // The byte widens with its sign, but the masks keep only its low 8 bits: byte -1
                // yields 15 and 15, giving "ff".
                int curr = bytes[pos + i];
                builder.append((char)HEX_DIGITS[(curr & 0xf0) >> 4])
                        .append((char)HEX_DIGITS[(curr & 0xf)]);
            }
        } else {
            throw CassandraError.protocolError();
        }
        // Moves the shared offset past the prefix and value, so the next read from ctx starts
        // after this UUID.
        ctx.setOffset(pos + valueSize);
        return builder.toString();
    }

    @Override
    public boolean valuesEqual(Object v1, Object v2) {
        return ((String)v1).equals(v2);
    }
}
