package dratalix.cassandrautil;

/**
 * Converts the bytes received from the server to strings.
 */
public interface CharsetConverter
{
    CharDecoder getDecoder();

    int getBlockSize();

    String bytesToString(byte[] bytes, int offset, int length) throws DecodingException;
}
