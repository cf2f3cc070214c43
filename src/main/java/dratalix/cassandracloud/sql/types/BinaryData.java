package dratalix.cassandracloud.sql.types;

import java.util.Arrays;

public class BinaryData implements BinaryValue
{
	private final byte[] bytes;

	// With copy the array is cloned, otherwise it is kept as given.
	public BinaryData(byte[] bytes, boolean copy)
	{
		this.bytes = copy ? bytes.clone() : bytes;
	}

	@Override
	public byte[] getBytes()
	{
		return bytes;
	}

	@Override
	public boolean equals(Object other)
	{
		return other instanceof BinaryData && Arrays.equals(bytes, ((BinaryData) other).bytes);
	}

	@Override
	public int hashCode()
	{
		return Arrays.hashCode(bytes);
	}
}
