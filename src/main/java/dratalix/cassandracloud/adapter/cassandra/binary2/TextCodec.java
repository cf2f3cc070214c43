/*
 * Decodes text column values: stream reads are delegated to the session, while bound reads take a
 * length prefix, check that the value fits in the array, and decode the bytes with the value's
 * charset converter.
 */
package dratalix.cassandracloud.adapter.cassandra.binary2;

import dratalix.cassandracloud.adapter.cassandra.AbstractValueHandler;
import dratalix.cassandracloud.adapter.cassandra.CassandraError;
import dratalix.cassandracloud.adapter.cassandra.CassandraValue;
import dratalix.cassandracloud.adapter.cassandra.NetworkReaderSource;
import dratalix.cassandracloud.adapter.cassandra.Session;
import dratalix.cassandracloud.sql.DriverException;
import dratalix.cassandrautil.DecodingException;

public class TextCodec extends AbstractValueHandler {
    public static TextCodec INSTANCE = new TextCodec(new ShortLengthReader());
    NetworkReaderSource reader;

    protected TextCodec(NetworkReaderSource reader) {
        this.reader = reader;
    }

    @Override
    public String readValue(Session decoder) throws DriverException {
        // Length handling and decoding are left entirely to the session's readStringValue.
        return decoder.readStringValue();
    }

    @Override
    public String readBoundValue(CassandraValue ctx) throws DriverException {
        byte[] bytes = ctx.getBytes();
        int size = bytes.length;
        int offset = ctx.getOffset();
        int prefixLength = reader.prefixLength();
        if (size < offset + prefixLength) {
            throw CassandraError.protocolError();
        }
        int valueSize = reader.readLength(bytes, offset);
        int pos = offset + prefixLength;
        // The whole text must lie inside the array before decoding starts.
        if (size < pos + valueSize) {
            throw CassandraError.protocolError();
        }
        String result;
        try {
            result = ctx.getCharsetConverter().bytesToString(bytes, pos, valueSize);
        } catch (DecodingException e) {
            // undecodable text is returned as null
            result = null;
        }
        // The offset advances even when decoding failed, so later fields stay aligned.
        ctx.setOffset(pos + valueSize);
        return result;
    }

    @Override
    public boolean valuesEqual(Object v1, Object v2) {
        // Plain String equality, case-sensitive.
        return ((String)v1).equals(v2);
    }
}
