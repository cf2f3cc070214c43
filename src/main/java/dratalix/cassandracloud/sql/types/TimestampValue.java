package dratalix.cassandracloud.sql.types;

/**
 * An instant as seconds since 1970-01-01 UTC and a non-negative nanosecond part.
 */
public class TimestampValue
{
	private final long seconds;
	private final int nanos;

	public TimestampValue(long seconds, int nanos)
	{
		this.seconds = seconds;
		this.nanos = nanos;
	}

	public long getSeconds()
	{
		return seconds;
	}

	public int getNanos()
	{
		return nanos;
	}
}
