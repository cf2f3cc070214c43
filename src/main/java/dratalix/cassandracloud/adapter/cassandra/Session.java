package dratalix.cassandracloud.adapter.cassandra;

import dratalix.cassandracloud.adapter.cassandra.network.Connection;
import dratalix.cassandracloud.adapter.cassandra.network.InputBuffer;

/**
 * Base class for reading server frames. It takes the connection's input buffer once at
 * construction, and subclasses read through that field.
 */
public abstract class Session
{
    public InputBuffer connection;
    
    public Session(final Connection aConnection) {
        this.connection = aConnection.getInputBuffer();
    }
    
    public abstract void start();
    
    public abstract void stop();
    
    public abstract void reset();
    
    public abstract int readFrame(final int p0);
    
    public abstract String getDescription();
}
