package dratalix.cassandracloud.sql.types;

/**
 * A date: the seconds of its midnight UTC since 1970-01-01.
 */
public class DateValue extends TimestampValue
{
	public DateValue(long seconds)
	{
		super(seconds, 0);
	}
}
