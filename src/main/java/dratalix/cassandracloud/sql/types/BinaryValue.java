package dratalix.cassandracloud.sql.types;

/**
 * A binary (blob) value.
 */
public interface BinaryValue
{
	public byte[] getBytes();
}
