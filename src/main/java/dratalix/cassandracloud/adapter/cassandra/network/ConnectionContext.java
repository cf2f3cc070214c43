/*
 * Gives a connection its per-session services: configuration, error factory, logger, SQL context,
 * adapter factory and helpers that hand out byte arrays, char arrays and string builders. Of
 * these, Connection uses getConfig and getErrors.
 */
package dratalix.cassandracloud.adapter.cassandra.network;

import java.util.logging.Logger;

import dratalix.cassandracloud.adapter.AdapterFactory;
import dratalix.cassandracloud.adapter.cassandra.CassandraError;
import dratalix.cassandracloud.adapter.cassandra.CassandraConnectionProperties;
import dratalix.cassandracloud.sql.lib.SqlContext;

public abstract interface ConnectionContext
{
    public abstract StringBuilder getStringBuilder();
   
    public abstract char[] allocChars(int totalChars);

    public abstract Logger getLogger();

    public abstract SqlContext getSqlContext();

    public abstract int getBufferSize();
    
    public abstract CassandraConnectionProperties getConfig();

    public abstract AdapterFactory getAdapter();

    public abstract byte[] allocBytes(int arraySize);

    public abstract void release();
    
    public abstract CassandraError getErrors();
    
}
