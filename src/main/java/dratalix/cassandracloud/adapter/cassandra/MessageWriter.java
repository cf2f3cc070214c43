/*
 * Base for writers that put client requests (credentials, SASL start and response, startup and
 * paged queries) into a Connection's output buffer, each request tagged with a stream id. flush is
 * declared apart from the write methods, and subclasses supply every method body.
 */
package dratalix.cassandracloud.adapter.cassandra;

import dratalix.cassandracloud.adapter.cassandra.network.Connection;
import dratalix.cassandracloud.adapter.cassandra.network.OutputBuffer;
import dratalix.cassandrautil.UtilityException;

public abstract class MessageWriter
{
    /**
     * Despite its name, this field holds the connection's OutputBuffer, fetched once in the
     * constructor, and not the Connection itself.
     */
    protected OutputBuffer connection;
    
    public MessageWriter(final Connection aConnection) {
        this.connection = aConnection.getOutputBuffer();
    }
    
    public abstract void writeCredentials(final String userName, final String password, final int streamId);
    
    public abstract void writeSaslStart(final String servicePrincipalName, final String loginConfigName, final int streamId) throws UtilityException;
    
    public abstract void writeSaslResponse(final byte[] token, final int streamId) throws UtilityException;
    
    public abstract void writeStartup(final int streamId);
    
    public abstract void writeQuery(final String cql, final short consistency, final int streamId, final byte[] pagingState, final int pageSize);
    
    public abstract void flush();
}
