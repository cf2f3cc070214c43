package dratalix.cassandrautil;

/**
 * Access to the characters of a string.
 */
public class StringUtil
{
    public static char[] toCharArray(String s)
    {
        return s.toCharArray();
    }

    /**
     * Offset of the first char of s in the array from toCharArray.
     */
    public static int startOffset(String s)
    {
        return 0;
    }
}
