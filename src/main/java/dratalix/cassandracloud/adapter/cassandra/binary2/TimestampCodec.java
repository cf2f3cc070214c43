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
        if (length > 0) {
            if (length != 8) {
                decoder.throwProtocolError();
            }
            // milliseconds split into seconds and a non-negative nanosecond part
            long aSec = channel.readLong();
            long bSec = aSec / (long)1000;
            int nano = (int)(aSec % 1000);
            if (nano < 0) {
                nano = 1000 + nano;
                --bSec;
            }
            return new TimestampValue(bSec, nano * 1000000);
        }
        return null;
    }

    @Override
    public TimestampValue readBoundValue(CassandraValue ctx) throws DriverException {
        byte[] bytes = ctx.getBytes();
        int aSize = bytes.length;
        int ofValue = ctx.getOffset();
        int ofSize = reader.prefixLength();
        if (aSize < ofValue + ofSize) {
            throw CassandraError.protocolError();
        }
        int valueSize = reader.readLength(bytes, ofValue);
        int ofStack = ofValue + ofSize;
        if (8 != valueSize || aSize < ofStack + valueSize) {
            throw CassandraError.protocolError();
        }
        long aSec = (((long)bytes[ofStack++] << 56) |
                ((long)(bytes[ofStack++] & 0xFF) << 48) |
                ((long)(bytes[ofStack++] & 0xFF) << 40) |
                ((long)(bytes[ofStack++] & 0xFF) << 32) |
                ((long)(bytes[ofStack++] & 0xFF) << 24) |
                ((long)(bytes[ofStack++] & 0xFF) << 16) |
                ((long)(bytes[ofStack++] & 0xFF) << 8) |
                ((long)(bytes[ofStack++] & 0xFF)));
        ctx.setOffset(ofStack);
        return new TimestampValue(Math.floorDiv(aSec, 1000L), (int)Math.floorMod(aSec, 1000L) * 1000000);
    }

    @Override
    public boolean valuesEqual(Object v1, Object v2) {
        return ((TimestampValue)v1).getSeconds() == ((TimestampValue)v2).getSeconds()
                && ((TimestampValue)v1).getNanos() == ((TimestampValue)v2).getNanos();
    }
}
