/*
 * Reads big-endian protocol values through a byte window over a source that subclasses supply
 * through readRaw and skipRaw. Bytes from pos up to limit are buffered and unread; each typed read
 * checks that window and, if it is short, calls ensure to compact it and pull more before
 * decoding. seek compares an absolute position with totalRead, the count kept by subclasses.
 * Strings are decoded with the connection's charset converter and decoder, and strings longer than
 * the byte buffer use a reusable char buffer.
 */
package dratalix.cassandracloud.adapter.cassandra.network;

import dratalix.cassandracloud.sql.DriverException;
import dratalix.cassandrautil.UtilException;

public abstract class InputBuffer
{
    private static String revisionTag = "$Revision: #5 $";

    public Connection connection;

    public byte[] buffer;

    protected char[] charBuffer;

    public int pos;

    public int limit;

    static final int MIN_BUFFER_SIZE = 4096;

    public int markPos;

    public int markLimit;

    public int totalRead = 0;

    protected InputBuffer(Connection connection, int bufSize)
    {
        // Sizes below 4096 are raised to 4096, so 24576 stays as is and 1000 becomes 4096.
        buffer = new byte[(MIN_BUFFER_SIZE > bufSize ? MIN_BUFFER_SIZE : bufSize)];

        this.connection = connection;
    }


    public void reset()
    {
        limit = 0;
        pos = 0;
        totalRead = 0;
    }

    /**
     * Makes at least amount unread bytes available, starting at index 0. Unread bytes are moved to
     * the front and counted toward amount, then readRaw fills the free tail until enough bytes
     * arrive. For example, with pos 10, limit 14 and amount 8, four bytes move to 0..3 and at
     * least four more are read. amount should not exceed buffer.length, because readRaw is asked
     * for at most the free space.
     */
    public void ensure(int amount) throws DriverException
    {
        int copyLen = limit - pos;
        int readLen = -1;

        if (copyLen > 0)
        {
            System.arraycopy(buffer, pos, buffer, 0, copyLen);
            limit = copyLen;
            pos = 0;
            amount -= copyLen;
        }
        else
        {
            limit = 0;
            pos = 0;
        }

        for (; amount > 0;)
        {
            readLen = readRaw(buffer, limit, buffer.length - limit);
            // A readRaw result of -1 means the source ended before the requested bytes arrived.
            if (-1 == readLen)
                throw connection.errors.utilException(new UtilException(1001, true));
            amount -= readLen;
            limit += readLen;
        }
    }

    public byte readByte() throws DriverException
    {
        if (limit - pos < 1)
        {
            ensure(1);
        }
        return buffer[pos++];
    }

    public int readBytes(byte[] b, int start, int len) throws DriverException
    {
        int diff;
        int total = len;

        if (len <= (limit - pos))
        {
            System.arraycopy(buffer, pos, b, start, len);
            pos += len;
        }
        else
        {
            // The buffered part is copied first, and the rest is pulled in pieces no bigger than
            // the buffer, so each ensure call can be met.
            diff = limit - pos;
            System.arraycopy(buffer, pos, b, start, diff);
            pos += diff;
            len -= diff;
            start += diff;
            for (int amount; len > 0; len -= amount)
            {
                amount = (len < buffer.length) ? len : buffer.length;
                ensure(amount);
                System.arraycopy(buffer, pos, b, start, amount);
                pos += amount;
                start += amount;
            }
        }

        return total;
    }

    public short readShort() throws DriverException
    {
        short res;
        int p = pos;
        int diff = limit - p;
        // ensure only shifts data inside the same array and never replaces it, so this alias stays
        // valid across the call; only pos needs reloading.
        byte[] buf = buffer;

        if (diff < 2)
        {
            ensure(2);
            p = pos;
        }
        // Big-endian and signed: bytes 0xFF 0xFE give -2.
        res = (short)((buf[p++] << 8) | (buf[p++] & 0xff) );
        pos = p;
        return(res);
    }


    public int readInt() throws DriverException
    {
        int resint;
        int p = pos;
        int diff = limit - p;
        byte[] buf = buffer;

        if (diff < 4)
        {
            ensure(4);
            p = pos;
        }
        resint = (buf[p++] << 24) | 
            ((buf[p++] & 0xff) << 16) | 
            ((buf[p++] & 0xff) << 8) | 
            (buf[p++] & 0xff);
        pos = p;
        return(resint);
    }


    public long readLong() throws DriverException
    {
        long reslong;
        int p = pos;
        int diff = limit - p;
        byte[] buf = buffer;

        if (diff < 8)
        {
            ensure(8);
            p = pos;
        }
        reslong = ((long)buf[p++] << 56) | 
            (((long)buf[p++] & 0xff) << 48) | 
            (((long)buf[p++] & 0xff) << 40) | 
            (((long)buf[p++] & 0xff) << 32) | 
            (((long)buf[p++] & 0xff) << 24) | 
            (((long)buf[p++] & 0xff) << 16) | 
            (((long)buf[p++] & 0xff) << 8) | 
            ((long)buf[p++] & 0xff);
        pos = p;
        return(reslong);
    }


    public double readDouble() throws DriverException
    {
        long reslong;
        int p = pos;
        byte[] buf = buffer;
        int diff = limit - p;

        if (diff < 8)
        {
            ensure(8);
            p = pos;
        }
        reslong = ((long)buf[p++] << 56) | 
            (((long)buf[p++] & 0xff) << 48) | 
            (((long)buf[p++] & 0xff) << 40) | 
            (((long)buf[p++] & 0xff) << 32) | 
            (((long)buf[p++] & 0xff) << 24) | 
            (((long)buf[p++] & 0xff) << 16) | 
            (((long)buf[p++] & 0xff) << 8) | 
            ((long)buf[p++] & 0xff);
        pos = p;
        return( Double.longBitsToDouble(reslong) );
    }



    public String readShortString() throws DriverException
    {
        // The two-byte length is read as unsigned, so a prefix of 0x80 0x00 means 32768 bytes, not
        // a negative count.
        return readString(readShort() & 0xffff);
    }

    public String readString(int numBytes) throws DriverException
    {
        String resstr;
        int amount;
        byte[] buf = buffer;
        int diff = limit - pos;

        try
        {
            // There are three cases: the string is already fully buffered, it fits in the buffer
            // after a refill, or it is longer than the buffer and is decoded piece by piece.
            if (numBytes <= diff)
            {
                resstr = connection.charsetConverter.bytesToString(buf, pos, numBytes);
                pos += numBytes;
            }
            else if (numBytes < buf.length)
            {
                connection.decoder.reset();
                char[] copy = new char[numBytes];
                // The buffered part is decoded without marking end of input, so the decoder may
                // stop short of the window's end. getConsumed gives the bytes it actually used,
                // and the rest is fetched by ensure and decoded as the final piece.
                amount = connection.decoder.decode(buf, pos, diff, copy, 0, numBytes, false);
                int decodePos = connection.decoder.getConsumed();
                numBytes -= decodePos;
                pos += decodePos;
                ensure(numBytes);
                amount += connection.decoder.decode(buf, pos, numBytes, copy, amount, numBytes, true);
                resstr = new String(copy, 0, amount);
                pos += numBytes;
            }
            else
            {
                // string larger than the buffer: decode it piecewise into a reusable char buffer
                int insert = 0;
                if (null == charBuffer)
                {
                    charBuffer = new char[buf.length];
                }

                connection.decoder.reset();
                for (; numBytes > 0;)
                {
                    diff = limit - pos;

                    if (numBytes > diff)
                    {
                        // Char room is reserved at one char per input byte.
                        ensureCharCapacity(insert, insert + diff);
                        insert += connection.decoder.decode(buf, pos, diff, charBuffer, insert, diff, false);
                        int decodePos = connection.decoder.getConsumed();
                        numBytes -= decodePos;
                        pos += decodePos;

                        // The refill asks for what remains of the string, capped at the buffer's
                        // size.
                        ensure(numBytes < buffer.length ? numBytes : buffer.length);
                    }
                    else
                    {
                        ensureCharCapacity(insert, insert + numBytes);
                        insert += connection.decoder.decode(buf, pos, numBytes, charBuffer, insert, numBytes, true);
                        int decodePos = connection.decoder.getConsumed();
                        numBytes -= decodePos;
                        pos += decodePos;
                        // The last piece ends the string, so the loop stops here whatever
                        // getConsumed reported.
                        numBytes = 0;
                    }
                }
                resstr = new String(charBuffer, 0, insert);
            }
        }
        catch (UtilException toc)
        {
            throw connection.errors.utilException(toc);
        }
        return(resstr);
    }

    /**
     * Grows by doubling, or straight to minLength when doubling is not enough, and keeps the first
     * used chars. A 24576-char buffer needing 30000 becomes 49152; needing 60000, it becomes
     * 60000.
     */
    private void ensureCharCapacity(int used, int minLength)
    {
        if (charBuffer.length < minLength)
        {
            int newLength = charBuffer.length << 1;
            if (newLength < minLength)
            {
                newLength = minLength;
            }
            char[] grown = new char[newLength];
            System.arraycopy(charBuffer, 0, grown, 0, used);
            charBuffer = grown;
        }
    }

    /**
     * The argument is an absolute stream position measured like totalRead. Buffered bytes are
     * dropped by setting pos to limit, and the difference is passed to skipRaw. For example,
     * totalRead 100 and seek(150) skip 50 bytes, and the next read refills from there.
     */
    public void seek(int pos)
    {
        this.pos = limit;
        if (pos != totalRead)
            skipRaw(pos - totalRead);

        this.pos = limit;
    }


    /**
     * pos advances past the compared bytes only on a full match; on a mismatch the bytes stay
     * unread and can be read another way.
     */
    public boolean matches(byte[] value, int valueLength) throws DriverException
    {
        byte[] buf = buffer;
        int p = pos;
        int diff = limit - p;

        if (diff < valueLength)
        {
            ensure(valueLength);
            p = pos;
        }
        for (int i = 0; i < valueLength; i++)
        {
            if (value[i] != buf[p + i])
            {
                return false;
            }
        }
        pos += valueLength;
        return true;
    }


    protected abstract int readRaw(byte[] b, int off, int len) throws DriverException;


    protected abstract void skipRaw(int i) throws DriverException;

}
