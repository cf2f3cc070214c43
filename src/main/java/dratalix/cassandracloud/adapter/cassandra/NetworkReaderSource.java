package dratalix.cassandracloud.adapter.cassandra;

/*
 * Reader of the length prefix that comes before each value in a collection.
 */
public interface NetworkReaderSource 
{
	/**
	 * The byte count of the length prefix.
	 */
	public int prefixLength();

	/**
	 * Reads the big-endian length prefix at offset in the supplied byte buffer. 
	 * 
	 * @param buffer
	 * @param offset
	 * @return
	 */
	public int readLength(byte[] buffer, int offset);

}
