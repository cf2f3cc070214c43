/*
 * Turns 4- or 16-byte address column values into text: dotted decimal for 4 bytes and eight
 * colon-separated groups of four lowercase hex digits for 16 bytes. readValue reads the bytes from
 * the session's connection through readFully, and readBoundValue formats them directly from a
 * bound value's byte array after a length prefix read by the NetworkReaderSource, then advances
 * the offset.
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

public class InetCodec extends AbstractValueHandler {
    public static InetCodec INSTANCE = new InetCodec(new ShortLengthReader());
    NetworkReaderSource reader;
    private static final int CHUNK_SIZE = 8192;
    /**
     * Indexed by a nibble value 0 to 15 to give its lowercase hex character.
     */
    public final static byte[] HEX_DIGITS = {
            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
    };

    protected InetCodec(NetworkReaderSource reader) {
        this.reader = reader;
    }

    @Override
    public String readValue(Session decoder) throws DriverException {
        InputBuffer channel = decoder.connection;
        int length = channel.readInt();
        // A zero or negative length is NULL.
        if (length <= 0) {
            return null;
        }
        // Only the 4-byte and 16-byte sizes are accepted.
        if (length != 4 && length != 16) {
            decoder.throwProtocolError();
        }
        byte[] bytes = readFully(channel, length);
        StringBuilder builder = new StringBuilder();
        if (16 == bytes.length) {
            // IPv6: hex pairs separated by a colon every two bytes
            int ofColon = 2;
            // A colon goes before indices 2, 4, ..., 14, giving seven colons; groups are never
            // zero-compressed, so bytes 0x00 0x01 print as "0001".
            for (int i = 0; i < 16; ++i) {
                if (i == ofColon) {
                    builder.append(':');
                    ofColon += 2;
                }
                // High nibble, then low nibble; e.g. byte 0xAB gives "ab".
                builder.append((char)HEX_DIGITS[(bytes[i] & 0xf0) >> 4])
                        .append((char)HEX_DIGITS[(bytes[i] & 0xf)]);
            }
        } else if (4 == bytes.length) {
            for (int i = 0; i < 4; ++i) {
                // Masking with 0xff prints each byte as 0 to 255 rather than negative, e.g. byte
                // 0xC0 prints 192.
                builder.append(bytes[i] & 0xff);
                if (i != 3) {
                    builder.append('.');
                }
            }
        }
        return builder.toString();
    }

    /**
     * Starts with at most CHUNK_SIZE bytes and doubles up to length as the buffer fills.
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
    public String readBoundValue(CassandraValue ctx) throws DriverException {
        StringBuilder builder = new StringBuilder();
        byte[] bytes = ctx.getBytes();
        int size = bytes.length;
        int offset = ctx.getOffset();
        int prefixLength = reader.prefixLength();
        if (size < offset + prefixLength) {
            throw CassandraError.protocolError();
        }
        int valueSize = reader.readLength(bytes, offset);
        int pos = offset + prefixLength;
        if (size < pos + valueSize) {
            throw CassandraError.protocolError();
        }
        // The size is tested only after the availability check; any size other than 16 or 4 fails
        // without moving the offset.
        if (16 == valueSize) {
            int ofColon = 2;
            for (int i = 0; i < 16; ++i) {
                if (i == ofColon) {
                    builder.append(':');
                    ofColon += 2;
                }
                int curr = bytes[pos + i];
                builder.append((char)HEX_DIGITS[(curr & 0xf0) >> 4])
                        .append((char)HEX_DIGITS[(curr & 0xf)]);
            }
        } else if (4 == valueSize) {
            builder.append(bytes[pos] & 0xff);
            for (int i = 1; i < 4; ++i) {
                builder.append('.').append(bytes[pos + i] & 0xff);
            }
        } else {
            throw CassandraError.protocolError();
        }
        ctx.setOffset(pos + valueSize);
        return builder.toString();
    }

    @Override
    public boolean valuesEqual(Object v1, Object v2) {
        // Compares the formatted text, which is always lowercase hex or decimal here.
        return ((String)v1).equals(v2);
    }
}
