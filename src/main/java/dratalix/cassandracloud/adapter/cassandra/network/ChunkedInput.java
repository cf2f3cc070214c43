/*
 * Serves protocol reads from data loaded in advance into a ChunkBuffer rather than from a live
 * socket. fill copies a given number of bytes from a stream into the chunk buffer, and the
 * inherited InputBuffer read methods then pull from it through readRaw, which tracks its place in
 * offset. reset empties the chunk buffer and rewinds both offset and the inherited window.
 */
package dratalix.cassandracloud.adapter.cassandra.network;

import java.io.InputStream;

import dratalix.cassandracloud.sql.DriverException;
import dratalix.cassandrautil.ChunkBuffer;
import dratalix.cassandrautil.UtilException;

public class ChunkedInput extends InputBuffer
{
    public static String revisionTag = "$Revision: #1 $";

    public ChunkBuffer chunkReader;

    public long offset;

    public ChunkedInput(Connection connection, int bufSize)
    {
        super(connection, bufSize);
    }


    public void fill(InputStream is, int numBytes) throws DriverException
    {
        int amount = -1;

        // The chunk buffer is created on the first fill, so fill has to run before anything reads
        // through readRaw.
        if (null == chunkReader)
        {
            chunkReader = new ChunkBuffer(64, 24576);
        }

        try
        {
            amount = chunkReader.load(0L, is, numBytes);
        }
        catch (Exception e)
        {
            // Receive failures and connection resets become error 1032 with the original message;
            // anything else is wrapped as a generic driver error.
            if (null != e.getMessage() &&
                (e.getMessage().indexOf("recv failed") != -1 ||
                e.getMessage().indexOf("Connection reset") != -1))
            {
                throw super.connection.errors.
                    utilException(new UtilException(1032,
                                          e.getMessage(), true));
            }
            else
            {
                throw super.connection.errors.genericException(e);
            }
        }

        // totalRead counts bytes loaded, not bytes read back, and seek measures positions against
        // it.
        totalRead += amount;
    }

    @Override
    protected int readRaw(byte[] b, int pos, int len) throws DriverException
    {
        int amount = -1;
        try
        {
            amount = chunkReader.read(offset, b, pos, len);
            offset += amount;
        }
        catch (UtilException toc)
        {
            throw super.connection.errors.utilException(toc);
        }

        return amount;
    }

    @Override
    protected void skipRaw(int amount) throws DriverException
    {
        // The bytes are already loaded, so skipping needs no I/O; moving offset is enough.
        offset += amount;
    }


    @Override
    public void reset() throws DriverException
    {
        if (null != chunkReader)
        {
            try
            {
                chunkReader.clear(true);
                offset = 0;
            }
            catch (UtilException toc)
            {
                throw super.connection.errors.utilException(toc);
            }
        }

        pos = 0;
        limit = 0;
        totalRead = 0;
    }
}
