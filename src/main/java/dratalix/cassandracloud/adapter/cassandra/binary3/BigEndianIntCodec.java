package dratalix.cassandracloud.adapter.cassandra.binary3;

import dratalix.cassandracloud.adapter.cassandra.NetworkReaderSource;

/**
 * Reads four-byte big-endian length prefixes; for example the bytes 00 00 01 02 at pos give 258.
 */
public class BigEndianIntCodec implements NetworkReaderSource {

	@Override
	public int prefixLength() {
		return 4;
	}

	@Override
	public int readLength(byte[] source, int pos) 
	{
		return ((source[pos++] & 0xFF) << 24) |
					((source[pos++] & 0xFF) << 16) |
					((source[pos++] & 0xFF) << 8) |
					(source[pos++] & 0xFF);
	}
}
