/*
 * Supplies InputBuffer with bytes read directly from the connection's socket stream, counting them
 * in totalRead so that seek can skip forward at the source. Read failures become driver errors,
 * with separate codes for a timeout, a reset connection, and any other failure or end of stream.
 */
package dratalix.cassandracloud.adapter.cassandra.network;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

import dratalix.cassandracloud.sql.DriverException;
import dratalix.cassandrautil.UtilException;

public class SocketInput extends InputBuffer
{
    public static String revisionTag = "$Revision: #1 $";

    public InputStream stream;

    public SocketInput(Connection connection, int bufSize)
    {
        super(connection, bufSize);

        try
        {
            // The stream comes from the connection's already opened socket.
            stream = connection.socket.getInputStream();
        }
        catch (Exception e)
        {
        }
    }

    @Override
    protected int readRaw(byte[] b, int pos, int len) throws DriverException
    {
        int amount = -1;

        try
        {
            amount = stream.read(b, pos, len);
        }
        catch (InterruptedIOException iioe)
        {
            // Socket read timeouts arrive as InterruptedIOException and give error 1029.
            throw super.connection.errors.
                utilException(new UtilException(1029));
        }
        catch (IOException ioe)
        {
            if (null != ioe.getMessage() &&
                (ioe.getMessage().indexOf("recv failed") != -1 ||
                ioe.getMessage().indexOf("Connection reset") != -1))
            {
                throw super.connection.errors.
                    utilException(new UtilException(1032,
                                          ioe.getMessage(), true));
            }
            else
            {
                throw super.connection.errors.utilException(new UtilException(1001, true));
            }
        }

        // End of stream is raised as an error here, so ensure never receives -1 from this class.
        if (amount == -1)
            throw super.connection.errors.utilException(new UtilException(1001, true));

        totalRead += amount;
        return amount;
    }

    @Override
    protected void skipRaw(int amount) throws DriverException
    {
        try
        {
            stream.skip(amount);
            // totalRead advances by the amount requested.
            totalRead += amount;
        }
        catch (Exception e)
        {
            throw super.connection.errors.
                utilException(new UtilException(1001, e.getMessage(), true));
        }
    }
}
