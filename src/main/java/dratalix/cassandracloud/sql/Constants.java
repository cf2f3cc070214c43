/*
 * Holds one shared zero-length char array for callers that need it.
 */
package dratalix.cassandracloud.sql;

public final class Constants
{
	public static final char[] EMPTY_CHARS = new char[0];
}
