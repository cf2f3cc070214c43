/*
 * Builds outgoing protocol messages in one growable byte array and sends them over the socket's
 * output stream. Values are written big-endian at pos: fixed-width numbers directly, strings and
 * byte arrays behind a 2-byte or 4-byte length prefix. Only writeRaw checks room and grows the
 * array; fixed-width writes and length prefixes rely on room reserved earlier with clearAndReserve
 * or grow. flush sends everything from index 0 up to pos.
 */
package dratalix.cassandracloud.adapter.cassandra.network;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import dratalix.cassandracloud.sql.DriverException;
import dratalix.cassandrautil.UtilException;

public class OutputBuffer
{
    private static String revisionTag = "$Revision: #3 $";

    public Connection connection;

    private OutputStream out;

    protected byte[] buffer;

    protected int pos;

    /**
     * This is the size first requested; the array itself can later be replaced by a larger one.
     */
    int capacity;


    public OutputBuffer(Connection connection, int capacity)
    {
        this.connection = connection;
        this.capacity = capacity;

        buffer = new byte[capacity];

        try
        {
            // The stream is taken once from the connection's socket, so that socket must already
            // exist.
            out = connection.socket.getOutputStream();
        }
        catch (Exception e)
        {
        }
    }

    public int getPos()
    {
        return pos;
    }

    public void setPos(int pos)
    {
        this.pos = pos;
    }

    public void clearAndReserve(int minLength)
    {
        if (buffer.length < minLength)
        {
            // The size is rounded up past minLength to a multiple of 4096: 65536 gives 69632, and
            // 70000 gives 73728. Unlike grow, the old contents are discarded.
            buffer = new byte[(minLength + 4096) & 0x7ffff000];
        }
        pos = 0;
    }

    public void grow(int minLength)
    {
        if (buffer.length < minLength)
        {
            byte[] oldBuf = buffer;
            buffer = new byte[(minLength + 4096) & 0x7ffff000];
            // Only the first pos bytes are carried over into the larger array.
            System.arraycopy(oldBuf, 0, buffer, 0, this.pos);
        }
    }

    /**
     * Writes four big-endian bytes; writeInt32 lays them out the same way.
     */
    public void writeInt(int i)
    {
        int p = pos;

        buffer[p++] = (byte)(i >> 24);
        buffer[p++] = (byte)(i >> 16);
        buffer[p++] = (byte)(i >> 8);
        buffer[p++] = (byte)i;
        pos += 4;
    }

    /**
     * Writes a single byte, 1 for true and 0 for false.
     */
    public void writeBoolean(boolean b, short type)
    {
        buffer[pos++] = (byte)(b ? 1 : 0);
    }

    public void writeByte(byte b)
    {
        buffer[pos++] = b;
    }

    public void writeDouble(double d)
    {
        long lval = Double.doubleToLongBits(d);
        int p = pos;
        buffer[p++] = (byte)(lval >> 56);
        buffer[p++] = (byte)(lval >> 48);
        buffer[p++] = (byte)(lval >> 40);
        buffer[p++] = (byte)(lval >> 32);
        buffer[p++] = (byte)(lval >> 24);
        buffer[p++] = (byte)(lval >> 16);
        buffer[p++] = (byte)(lval >> 8);
        buffer[p++] = (byte)lval;
        pos += 8;
    }

    public void writeShort(short s)
    {
        int p = pos;
        buffer[p++] = (byte)(s >> 8);
        buffer[p++] = (byte)s;
        pos += 2;
    }

    public void writeInt32(int i)
    {
        int p = pos;

        buffer[p++] = (byte)(i >> 24);
        buffer[p++] = (byte)(i >> 16);
        buffer[p++] = (byte)(i >> 8);
        buffer[p++] = (byte)i;
        pos += 4;
    }

    public void writeLong(long lval, short type)
    {
        int p = pos;
        buffer[p++] = (byte)(lval >> 56);
        buffer[p++] = (byte)(lval >> 48);
        buffer[p++] = (byte)(lval >> 40);
        buffer[p++] = (byte)(lval >> 32);
        buffer[p++] = (byte)(lval >> 24);
        buffer[p++] = (byte)(lval >> 16);
        buffer[p++] = (byte)(lval >> 8);
        buffer[p++] = (byte)lval;
        pos += 8;
    }

    private final void writeRaw(byte[] bytes, int length)
    {
        int pos2 = pos;
        // The array grows even when the bytes would exactly fill it.
        if (length + pos2 >= buffer.length)
        {
            grow(length + pos2);
        }

        int pos3 = pos;

        for (int i = 0; i < length; i++)
            buffer[pos3++] = bytes[i];

        pos += length;
    }



    public void writeShortString(String s)
    {
        int p = pos;
        byte[] bytes = null;

        try
        {
            // The length is a UTF-8 byte count, not a char count: "é" goes out as 0x00 0x02
            // followed by its two bytes.
            bytes = s.getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
        }

        int length = bytes.length;

        buffer[p++] = (byte)(length >> 8);
        buffer[p++] = (byte)length;
        pos += 2;
        writeRaw(bytes, length);
    }

    public void writeString(String s)
    {
        int p = pos;
        byte[] bytes = null;

        try
        {
            bytes = s.getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
        }

        int length = bytes.length;

        // A four-byte big-endian length comes first, then the bytes.
        buffer[p++] = (byte)(length >> 24);
        buffer[p++] = (byte)(length >> 16);
        buffer[p++] = (byte)(length >> 8);
        buffer[p++] = (byte)length;
        pos += 4;
        writeRaw(bytes, length);
    }

    public void writeShortBytes(byte[] bytes)
    {
        int p = pos;
        int length = bytes.length;

        buffer[p++] = (byte)(length >> 8);
        buffer[p++] = (byte)length;
        pos += 2;
        writeRaw(bytes, length);
    }

    public void writeBytes(byte[] bytes)
    {
        int p = pos;
        int length = bytes.length;

        buffer[p++] = (byte)(length >> 24);
        buffer[p++] = (byte)(length >> 16);
        buffer[p++] = (byte)(length >> 8);
        buffer[p++] = (byte)length;
        pos += 4;
        writeRaw(bytes, length);
    }

    public void writeShortStrings(String[] value)
    {
        // The count goes out as a 2-byte short ahead of the strings, and each string carries its
        // own short length.
        short numBytes = (short)value.length;
        writeShort(numBytes);
        for (int i = 0; i < numBytes; i++)
            writeShortString(value[i]);
    }

    /**
     * numStrings is the number of pairs written, each as value[i][0] then value[i][1], both as
     * short strings.
     */
    public void writeStringPairs(String[][] value, short numStrings)
    {
        writeShort(numStrings);
        for (int i = 0; i < numStrings; i++)
        {
            writeShortString(value[i][0]);
            writeShortString(value[i][1]);
        }
    }


    public void send(int pos, int length) throws DriverException
    {
        // An empty range sends nothing and does not touch the stream.
        if (length == 0)
            return;
        try
        {
            out.write(buffer, pos, length);
            out.flush();
        }
        catch (InterruptedIOException e)
        {
            // A timed-out or interrupted write is reported as error 1018 with the text of message
            // 1033; other I/O failures keep their own message.
            String errorMessage = UtilException.formatMessage(1033, null);
            throw this.connection.errors.utilException(new UtilException(1018, errorMessage));
        }
        catch (IOException e)
        {
            throw this.connection.errors.utilException(new UtilException(1018, e.getMessage()));
        }

    }

    /**
     * pos is not reset here, so the next message has to start with clearAndReserve or setPos.
     */
    public void flush()
    {
        send(0, pos);
    }
}
