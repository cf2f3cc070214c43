package dratalix.cassandracloud.sql.types;

/**
 * A time of day: seconds since midnight and a nanosecond part.
 */
public class TimeValue
{
	private final int seconds;
	private final int nanos;
	private final int zoneOffset;

	public TimeValue(int seconds, int nanos, int zoneOffset)
	{
		this.seconds = seconds;
		this.nanos = nanos;
		this.zoneOffset = zoneOffset;
	}

	public int getSeconds()
	{
		return seconds;
	}

	public int getNanos()
	{
		return nanos;
	}
}
