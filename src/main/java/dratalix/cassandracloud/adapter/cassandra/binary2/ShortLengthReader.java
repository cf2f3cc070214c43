/*
 * Reads an unsigned 2-byte big-endian length prefix from a byte array.
 */
package dratalix.cassandracloud.adapter.cassandra.binary2;

public class ShortLengthReader implements dratalix.cassandracloud.adapter.cassandra.NetworkReaderSource {
    int prefixLength = 2;

    @Override
    public int prefixLength() {
        return 2;
    }

    // unsigned big-endian 16-bit length prefix
    @Override
    public int readLength(byte[] source, int offset) {
        // E.g. bytes 0x01 0x2C give 300; results range from 0 to 65535.
        return ((source[offset++] & 0xff) << 8) | (source[offset++] & 0xff);
    }
}
