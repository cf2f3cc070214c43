/*
 * Decodes boolean column values from two sources: readValue reads a 4-byte length and then one
 * byte from the session's connection, while readBoundValue parses a length-prefixed value out of a
 * bound value's byte array and moves that value's offset past it. The size of the in-memory prefix
 * comes from the NetworkReaderSource given to the constructor, which for INSTANCE is the 2-byte
 * ShortLengthReader.
 */
package dratalix.cassandracloud.adapter.cassandra.binary2;

import dratalix.cassandracloud.adapter.cassandra.AbstractValueHandler;
import dratalix.cassandracloud.adapter.cassandra.CassandraError;
import dratalix.cassandracloud.adapter.cassandra.CassandraValue;
import dratalix.cassandracloud.adapter.cassandra.NetworkReaderSource;
import dratalix.cassandracloud.adapter.cassandra.Session;
import dratalix.cassandracloud.adapter.cassandra.network.InputBuffer;
import dratalix.cassandracloud.sql.DriverException;

public class BooleanCodec extends AbstractValueHandler {
    /**
     * Shared instance; bound values it reads carry a 2-byte length prefix.
     */
    public static BooleanCodec INSTANCE = new BooleanCodec(new ShortLengthReader());
    NetworkReaderSource reader;

    protected BooleanCodec(NetworkReaderSource reader) {
        this.reader = reader;
    }

    @Override
    public Boolean readValue(Session decoder) throws DriverException {
        InputBuffer channel = decoder.connection;
        int length = channel.readInt();
        // A zero or negative length means NULL and returns null without reading further bytes.
        if (length > 0) {
            if (length != 1) {
                decoder.throwProtocolError();
            }
            return (0 != channel.readByte());
        }
        return null;
    }

    @Override
    public Boolean readBoundValue(CassandraValue ctx) throws DriverException {
        byte[] bytes = ctx.getBytes();
        int size = bytes.length;
        int offset = ctx.getOffset();
        int prefixLength = reader.prefixLength();
        // The prefix itself must lie inside the array before its length can be read.
        if (size < offset + prefixLength) {
            throw CassandraError.protocolError();
        }
        int valueSize = reader.readLength(bytes, offset);
        int pos = offset + prefixLength;
        if (1 != valueSize || size < pos + valueSize) {
            throw CassandraError.protocolError();
        }
        // Any nonzero byte is true, so 0x01 and 0x02 both give true.
        Boolean result = (0 == bytes[pos]) ? false : true;
        // Moves past the single value byte so the next codec starts at the following field.
        ctx.setOffset(pos + 1);
        return result;
    }

    @Override
    public boolean valuesEqual(Object v1, Object v2) {
        return ((Boolean)v1).equals(v2);
    }
}
