/*
 * Base for readers that take server frames from a Connection's InputBuffer: reading a frame for a
 * stream id, skipping one, reading string values and raising protocol errors.
 */
package dratalix.cassandracloud.adapter.cassandra;

import dratalix.cassandracloud.adapter.cassandra.network.Connection;
import dratalix.cassandracloud.adapter.cassandra.network.InputBuffer;

public abstract class Session
{
    /**
     * Public, so code outside the subclasses can read from this buffer directly.
     */
    public InputBuffer connection;
    
    public Session(final Connection aConnection) {
        this.connection = aConnection.getInputBuffer();
    }
    
    public abstract void throwProtocolError();
    
    public abstract void skipFrame();
    
    public abstract void detach();
    
    public abstract int readFrame(final int streamId);
    
    public abstract String readStringValue();
}
