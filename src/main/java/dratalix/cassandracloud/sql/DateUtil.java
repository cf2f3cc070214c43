package dratalix.cassandracloud.sql;

import java.time.LocalDate;
import java.util.Date;

public final class DateUtil
{
	private static final long MILLIS_PER_DAY = 86400000L;

	/**
	 * The UTC calendar date of the instant as yyyy-mm-dd (proleptic Gregorian).
	 */
	public static String format(Date date)
	{
		return LocalDate.ofEpochDay(Math.floorDiv(date.getTime(), MILLIS_PER_DAY)).toString();
	}
}
