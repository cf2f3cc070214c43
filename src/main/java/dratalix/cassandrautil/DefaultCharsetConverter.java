/*
 * Supplies UTF-8 decoding that reports malformed or unmappable input as an error. It gives out a
 * fresh CharDecoder for decoding in pieces, a fixed 4096 block size, and one-shot conversion of
 * bytes to a string.
 */
package dratalix.cassandrautil;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

/**
 * UTF-8 converter that rejects malformed input.
 */
public class DefaultCharsetConverter implements CharsetConverter
{
    static final int BLOCK_SIZE = 4096;

    public DefaultCharsetConverter()
    {
    }

    @Override
    public CharDecoder getDecoder()
    {
        return new CharDecoder();
    }

    @Override
    public int getBlockSize()
    {
        return BLOCK_SIZE;
    }

    @Override
    public String bytesToString(byte[] bytes, int offset, int length) throws DecodingException
    {
        try
        {
            // A new decoder is built for each call because CharsetDecoder keeps state. A bad byte
            // sequence surfaces as DecodingException.
            return StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes, offset, length))
                .toString();
        }
        catch (CharacterCodingException e)
        {
            throw new DecodingException(e.getMessage());
        }
    }
}
