/*
 * Reports that the server replied with a different protocol version from the one the request used,
 * raised as a SQL exception with state 08001.
 */
package dratalix.cassandracloud.adapter.cassandra;

import dratalix.cassandracloud.sql.DriverSQLException;

public class ProtocolVersionException extends DriverSQLException
{
    private byte serverVersion;
    
    public ProtocolVersionException(final byte aRequestVersion, final byte aResponseVersion) {
        super(null, "The request was submitted using a protocol version of " + aRequestVersion + ", but the server reply indicated a protocol version of " + aResponseVersion, "08001", 0);
        // Clears the top bit; a response byte 0x84, which is -124 as a signed byte, is stored as
        // 4.
        this.serverVersion = (byte)(aResponseVersion & 0x7F);
    }
    
    final byte getServerVersion() {
        return this.serverVersion;
    }
}
