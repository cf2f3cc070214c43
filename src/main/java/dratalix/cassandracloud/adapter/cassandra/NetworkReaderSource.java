package dratalix.cassandracloud.adapter.cassandra;

/*
 * Source of bytes with a length and a read operation.
 */
public interface NetworkReaderSource 
{
	/**
	 * Implementations report their byte count and copy bytes into caller buffers.
	 */
	public int length();

	/**
	 * Read bytes into the supplied byte buffer. 
	 * 
	 * @param buffer
	 * @param len
	 * @return
	 */
	public int readBytes(byte[] buffer, int len);

}
