package dratalix.cassandrautil;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

/**
 * Strict UTF-8 decoder that can decode a byte sequence in several pieces.
 */
public class CharDecoder
{
    private final CharsetDecoder decoder;

    private int consumed;

    public CharDecoder()
    {
        decoder = StandardCharsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT);
    }

    public void reset()
    {
        decoder.reset();
        consumed = 0;
    }

    /**
     * Returns the number of chars written. An incomplete sequence at the end of src stays
     * unconsumed unless endOfInput is set; getConsumed gives the bytes used.
     */
    public int decode(byte[] src, int srcPos, int srcLen, char[] dst, int dstPos, int dstLen,
                      boolean endOfInput) throws UtilException
    {
        ByteBuffer in = ByteBuffer.wrap(src, srcPos, srcLen);
        CharBuffer out = CharBuffer.wrap(dst, dstPos, dstLen);

        CoderResult result = decoder.decode(in, out, endOfInput);
        if (result.isError())
        {
            consumed = in.position() - srcPos;
            decoder.reset();
            throw new DecodingException(result.isMalformed()
                ? "malformed UTF-8 input at byte " + in.position()
                : "unmappable UTF-8 input at byte " + in.position());
        }
        if (endOfInput)
        {
            decoder.flush(out);
            decoder.reset();
        }

        consumed = in.position() - srcPos;
        return out.position() - dstPos;
    }

    public int getConsumed()
    {
        return consumed;
    }
}
