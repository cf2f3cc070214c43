package dratalix.cassandracloud.adapter.cassandra;

import dratalix.cassandracloud.adapter.cassandra.network.Connection;
import dratalix.cassandracloud.adapter.cassandra.network.OutputBuffer;
import dratalix.cassandrautil.UtilityException;

/**
 * Base class for writing requests. It fetches the connection's output buffer once at construction,
 * and subclasses write their frames into that field.
 */
public abstract class MessageWriter
{
    protected OutputBuffer connection;
    
    public MessageWriter(final Connection aConnection) {
        this.connection = aConnection.getOutputBuffer();
    }
    
    public abstract void writeQuery(final String p0, final String p1, final int p2);
    
    public abstract void writePrepare(final String p0, final String p1, final int p2) throws UtilityException;
    
    public abstract void writeFrame(final byte[] p0, final int p1) throws UtilityException;
    
    public abstract void writeBatchType(final int p0);
    
    public abstract void writeBind(final String p0, final short p1, final int p2, final byte[] p3, final int p4);
    
    public abstract void flush();
}
