/*
 * Stores stream bytes at any offset in a list of equal-sized arrays that grows on demand. load
 * fills chunks from an InputStream and raises the logical size to the end of the highest byte
 * written. read copies bytes back out, limited to that size. clear resets the size and, if asked,
 * drops the chunks.
 */
package dratalix.cassandrautil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Bytes loaded from a stream, kept in fixed-size chunks that are added as needed.
 */
public class ChunkBuffer
{
    private final List<byte[]> chunks;

    private final int chunkSize;

    private long size;

    public ChunkBuffer(int chunkCount, int chunkSize)
    {
        this.chunks = new ArrayList<byte[]>(chunkCount);
        this.chunkSize = chunkSize;
    }

    public int load(long offset, InputStream in, int numBytes) throws IOException
    {
        int total = 0;

        while (total < numBytes)
        {
            long pos = offset + total;
            // Offset 10000 with chunkSize 4096 lands in chunk 2 at position 1808; each read stops
            // at the end of that chunk.
            byte[] chunk = chunk((int)(pos / chunkSize));
            int within = (int)(pos % chunkSize);
            int amount = Math.min(numBytes - total, chunkSize - within);

            int n = in.read(chunk, within, amount);
            // When the stream ends early the loop stops, so the returned total can be less than
            // numBytes.
            if (n == -1)
            {
                break;
            }
            total += n;
        }

        if (offset + total > size)
        {
            size = offset + total;
        }
        return total;
    }

    public int read(long offset, byte[] b, int off, int len) throws UtilException
    {
        if (offset >= size)
        {
            return -1;
        }

        int count = (int)Math.min(len, size - offset);
        int done = 0;

        while (done < count)
        {
            long pos = offset + done;
            // No chunk is created here, because read only covers bytes below size and load
            // allocated every chunk up to those bytes.
            byte[] chunk = chunks.get((int)(pos / chunkSize));
            int within = (int)(pos % chunkSize);
            int amount = Math.min(count - done, chunkSize - within);

            System.arraycopy(chunk, within, b, off + done, amount);
            done += amount;
        }
        return count;
    }

    public void clear(boolean release) throws UtilException
    {
        size = 0;
        if (release)
        {
            chunks.clear();
        }
    }

    private byte[] chunk(int index)
    {
        while (chunks.size() <= index)
        {
            chunks.add(new byte[chunkSize]);
        }
        return chunks.get(index);
    }
}
