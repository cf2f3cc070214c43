/*
 * Abstract base for a binary-protocol session. From connection.protocolVersion 2, 3 or 4 it builds
 * a version-specific request writer (codec) and response decoder (serializer), and it stores the
 * fetch size and read/write consistency taken from the connection properties. Subclasses supply
 * the query, paging, row and collection-decoding operations, and create chooses the concrete
 * subclass from the same version number. parseConsistency turns a consistency name into one of the
 * numeric codes declared here. activate uses the connection's pending field so that only the most
 * recently activated protocol's decoder stays attached to the shared input buffer.
 */
package dratalix.cassandracloud.adapter.cassandra;

import dratalix.cassandracloud.adapter.cassandra.network.Connection;
import dratalix.cassandracloud.sql.DriverException;
import dratalix.cassandrautil.CharsetConverter;

public abstract class CassandraProtocol {
    /**
     * Shared connection: its protocolVersion picks the decoder and writer classes, and its pending
     * field names the protocol whose decoder activate last started.
     */
    public Connection connection;
    public MessageWriter codec;
    /**
     * Response decoder that rows and collection elements are read from; activate rebinds its
     * connection field to the connection's input buffer.
     */
    public Session serializer;
    /**
     * Fetch size from the properties, or 0 when no properties are given.
     */
    protected int batchSize;
    protected short readConsistency;
    protected short writeConsistency;

    /**
     * Numeric consistency codes returned by parseConsistency; QUORUM (4) is also the default for
     * reads and writes when no properties are given.
     */
    public final static int CONSISTENCY_ANY = 0;
    public final static int CONSISTENCY_ONE = 1;
    public final static int CONSISTENCY_TWO = 2;
    public final static int CONSISTENCY_THREE = 3;
    public final static int CONSISTENCY_QUORUM = 4;
    public final static int CONSISTENCY_ALL = 5;
    public final static int CONSISTENCY_LOCAL_QUORUM = 6;
    public final static int CONSISTENCY_EACH_QUORUM = 7;
    public final static int CONSISTENCY_SERIAL = 8;
    public final static int CONSISTENCY_LOCAL_SERIAL = 9;
    public final static int CONSISTENCY_LOCAL_ONE = 10;

    public CassandraProtocol(Connection connection, CassandraConnectionProperties options) {
        this.connection = connection;
        // For a version other than 2, 3 or 4, none of these branches runs, so serializer and codec
        // stay null.
        if (2 == connection.protocolVersion) {
            serializer = new dratalix.cassandracloud.adapter.cassandra.binary2.ResultDecoder(connection);
            codec = new dratalix.cassandracloud.adapter.cassandra.binary2.RequestWriter(connection);
        } else if (3 == connection.protocolVersion) {
            serializer = new dratalix.cassandracloud.adapter.cassandra.binary3.ResponseHeaderReader(connection);
            codec = new dratalix.cassandracloud.adapter.cassandra.binary3.RequestHeaderWriter(connection);
        } else if (4 == connection.protocolVersion) {
            serializer = new dratalix.cassandracloud.adapter.cassandra.binary4.ResultHeader(connection);
            codec = new dratalix.cassandracloud.adapter.cassandra.binary4.ErrorResponse(connection);
        }

        // Without properties, the paging size is 0 and both reads and writes use QUORUM.
        if (null == options) {
            batchSize = 0;
            readConsistency = CONSISTENCY_QUORUM;
            writeConsistency = CONSISTENCY_QUORUM;
        } else {
            batchSize = options.getNativeFetchSize();
            readConsistency = options.getReadConsistency();
            writeConsistency = options.getWriteConsistency();
        }
    }

    /**
     * Returns the concrete protocol for the connection's version: the binary2 session for 2, and
     * the binary3 factory for both 3 and 4. Any other version yields null, so callers have to
     * check the result.
     */
    static CassandraProtocol create(Connection connection,
                                    CassandraConnectionProperties options) {
        if (2 == connection.protocolVersion) {
            return new dratalix.cassandracloud.adapter.cassandra.binary2.BinaryProtocolSession(connection, options);
        } else if (3 == connection.protocolVersion) {
            return new dratalix.cassandracloud.adapter.cassandra.binary3.BinaryResultFactory(connection, options);
        } else if (4 == connection.protocolVersion) {
            return new dratalix.cassandracloud.adapter.cassandra.binary3.BinaryResultFactory(connection, options);
        }

        return null;
    }

    public abstract void authenticate(int value, CassandraConnectionProperties options);

    public abstract int executeQuery(String columnName) throws DriverException;

    public abstract int executeUpdate(String columnName) throws DriverException;

    public abstract String[] queryVersions() throws DriverException;

    public abstract int startup();

    public abstract int fetchNextPage() throws DriverException;

    public abstract int readRow(String[] parameterNames) throws DriverException;

    public abstract void flush() throws DriverException;

    public abstract void nextRow() throws DriverException;

    public abstract Object readValue(CassandraColumn column, CassandraValue handler,
                                     Object value) throws DriverException;

    public abstract CassandraValue createSetDecoder(CharsetConverter charsetConverter, CassandraColumn column);

    public abstract CassandraValue createListDecoder(CharsetConverter charsetConverter,
                                                         CassandraColumn column, boolean isComplexEnd);

    public abstract CassandraValue createMapDecoder(CharsetConverter charsetConverter, CassandraColumn keyInfo,
                                                     CassandraColumn valInfo);

    public abstract int getAuthType();

    public abstract AbstractValueHandler createTextHandler();

    public abstract AbstractValueHandler createIntHandler();

    /**
     * The lookup ignores case because the name is upper-cased first, so "local_one" matches
     * LOCAL_ONE and returns 10. An unrecognised name returns -1, and a null value throws
     * NullPointerException at toUpperCase.
     */
    static short parseConsistency(String value) {
        String consistencyCode = value.toUpperCase();

        if (consistencyCode.equals("ANY")) {
            return CONSISTENCY_ANY;
        } else if (consistencyCode.equals("ONE")) {
            return CONSISTENCY_ONE;
        } else if (consistencyCode.equals("TWO")) {
            return CONSISTENCY_TWO;
        } else if (consistencyCode.equals("THREE")) {
            return CONSISTENCY_THREE;
        } else if (consistencyCode.equals("QUORUM")) {
            return CONSISTENCY_QUORUM;
        } else if (consistencyCode.equals("ALL")) {
            return CONSISTENCY_ALL;
        } else if (consistencyCode.equals("LOCAL_QUORUM")) {
            return CONSISTENCY_LOCAL_QUORUM;
        } else if (consistencyCode.equals("EACH_QUORUM")) {
            return CONSISTENCY_EACH_QUORUM;
        } else if (consistencyCode.equals("SERIAL")) {
            return CONSISTENCY_SERIAL;
        } else if (consistencyCode.equals("LOCAL_SERIAL")) {
            return CONSISTENCY_LOCAL_SERIAL;
        } else if (consistencyCode.equals("LOCAL_ONE")) {
            return CONSISTENCY_LOCAL_ONE;
        } else {
            return -1;
        }
    }

    // makes this protocol the connection's active one, releasing the previous one
    public void activate() {
        // If the pending protocol is another one, its decoder is detached. If it is this one, its
        // decoder skips its frame before being started again below.
        if (null != this.connection.pending) {
            if (this == this.connection.pending) {
                serializer.skipFrame();
            } else {
                connection.pending.serializer.detach();
            }
        }

        // This decoder skips its frame and this protocol is recorded as pending before the request
        // writer is flushed. Only then is the decoder bound to the connection's input buffer and
        // started.
        serializer.skipFrame();
        connection.pending = this;
        codec.flush();
        // The decoder's connection field is pointed at the input buffer and reset, so decoding
        // begins afresh only after the writer has been flushed.
        serializer.connection = (connection
                .getInputBuffer());
        serializer.connection.reset();
    }
}
