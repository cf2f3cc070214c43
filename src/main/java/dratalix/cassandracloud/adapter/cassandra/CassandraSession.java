/*
 * Runs one session against a Cassandra server. open creates a network Connection and runs the
 * startup and authentication exchange, retrying with the protocol version the server reports. It
 * then selects the configured keyspace, creates the session's protocol handler and only then sets
 * the open flag. execute renders a QueryNode into CQL SELECT text with buildSelect and returns a
 * ResultCursor positioned on the result. executeBatch picks a statement builder from the complex
 * field kinds of a Mutation's columns and sends the text it builds with one executeUpdate, after
 * any reads the builders need. Every builder renders literals through appendValue, and most build
 * their key conditions through appendWhereClause.
 */
package dratalix.cassandracloud.adapter.cassandra;

import java.math.BigDecimal;
import java.net.SocketException;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import dratalix.cassandracloud.adapter.AdapterFactory;
import dratalix.cassandracloud.adapter.BaseConnectionProperties;
import dratalix.cassandracloud.adapter.BaseStatement;
import dratalix.cassandracloud.adapter.BaseVersionInfo;
import dratalix.cassandracloud.adapter.ConnectionHandle;
import dratalix.cassandracloud.adapter.ColumnSetBase;
import dratalix.cassandracloud.adapter.ConnectionOptions;
import dratalix.cassandracloud.adapter.BaseConnectionInfo;
import dratalix.cassandracloud.adapter.Mutation;
import dratalix.cassandracloud.adapter.Query;
import dratalix.cassandracloud.adapter.Request;
import dratalix.cassandracloud.adapter.RowCursor;
import dratalix.cassandracloud.adapter.cassandra.network.Connection;
import dratalix.cassandracloud.adapter.cassandra.network.ConnectionContext;
import dratalix.cassandracloud.adapter.metadata.ColumnMetadata;
import dratalix.cassandracloud.adapter.metadata.ColumnRef;
import dratalix.cassandracloud.adapter.metadata.MetadataColumnFilter;
import dratalix.cassandracloud.adapter.metadata.MetadataSource;
import dratalix.cassandracloud.adapter.metadata.MetadataConfig;
import dratalix.cassandracloud.adapter.metadata.NativeOperationDef;
import dratalix.cassandracloud.adapter.query.QueryFilter;
import dratalix.cassandracloud.adapter.query.QueryNode;
import dratalix.cassandracloud.adapter.query.QueryResult;
import dratalix.cassandracloud.sql.Constants;
import dratalix.cassandracloud.sql.DateUtil;
import dratalix.cassandracloud.sql.SqlException;
import dratalix.cassandracloud.sql.error.DriverErrors;
import dratalix.cassandracloud.sql.lib.SqlContext;
import dratalix.cassandracloud.sql.lib.SqlResult;
import dratalix.cassandracloud.sql.types.BinaryValue;
import dratalix.cassandracloud.sql.types.TimeValue;
import dratalix.cassandracloud.sql.types.TimestampValue;
import dratalix.cassandrautil.LogUtil;
import dratalix.cassandrautil.StringUtil;

/**
 * Each Connection is created with this object as its ConnectionContext. The overrides for buffers,
 * logger, options and errors serve callers that reach the session through either supertype.
 */
public class CassandraSession
        extends Request
        implements ConnectionContext {
    private static String revision = "$Revision: #50 $";

    /**
     * The adapter that created the session. getFactory returns it, and the constructor takes the
     * shared error factory from it.
     */
    private final CassandraAdapter factory;

    /**
     * Connection options, returned by both getOptions and getConfig. They supply the auth method
     * code, the session options logged in open, the keyspace name and the decimal scale used for
     * literals.
     */
    private final CassandraConnectionProperties settings;

    /**
     * Builds the exceptions this class throws. It is the adapter's instance, not the one
     * newFactory creates.
     */
    private final CassandraError errors;

    /**
     * Handler bound to the configured options, created near the end of open. A protocol version
     * rejection during open resets it to null. executeNative, executeBatch and the
     * read-before-write builders send through it.
     */
    public CassandraProtocol protocol;

    /**
     * Zero-length start value for byteBuffer, so allocBytes can compare lengths without a null
     * check.
     */
    static final byte[] EMPTY_BYTES;

    static {
        EMPTY_BYTES = new byte[0];
    }

    /**
     * Wraps the session logger. open resets and fills it only when FINE logging is on, and
     * getSqlContext hands out this same instance.
     */
    final SqlContext debugLog;

    /**
     * Grows on demand in allocChars and never shrinks. It starts empty, so the first request
     * allocates.
     */
    private char[] charBuffer = Constants.EMPTY_CHARS;

    /**
     * Grows on demand in allocBytes, starting from EMPTY_BYTES.
     */
    private byte[] byteBuffer = EMPTY_BYTES;

    /**
     * getStringBuilder returns this one instance on every call, so all callers share its content.
     */
    StringBuilder queryBuffer = new StringBuilder(2048);

    SqlResult lastResult;

    /**
     * The live network connection. open replaces it on every attempt, and close closes it.
     */
    Connection channel = null;

    /**
     * Set true only as the last state change of a successful open and reset by close. execute,
     * executeNative, executeBatch and runStatement throw notConnected while it is false.
     */
    boolean open;

    /**
     * Holds checkSchema's result: true when a query against system_schema.keyspaces ran without
     * any exception.
     */
    public boolean schemaAvailable;

    /**
     * Created and filled from the channel in open. getCurrentId reads its version string, so it
     * has a value only after open has run.
     */
    CassandraServerInfo serverInfo;

    /**
     * Lowercase hex digits, indexed by a 4-bit value when appendValue writes blob literals.
     */
    static final char[] HEX_DIGITS;

    /**
     * The single command name getNativeCommands publishes and the only name executeNative acts on.
     */
    private static final String execNativeName = "EXEC_NATIVE";

    /**
     * Passed by execute as buildSelect's limitImpt argument.
     */
    private static final int VALUE_ONE = 1;

    private static final int VALUE_ZERO = 0;

    /**
     * Created lazily by quote at about a quarter above the input length, then reset and reused on
     * later calls.
     */
    StringBuilder quoteBuffer = null;

    /**
     * A point followed by nine zeros. The TIME literal code appends it, then overwrites its tail
     * with the nanosecond digits.
     */
    static final String NANOS_SUFFIX = ".000000000";

    static {
        HEX_DIGITS = new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
    }

    /**
     * Constructor.
     */
    public CassandraSession(
            final CassandraAdapter factory,
            final BaseConnectionInfo connectionSettings,
            final CassandraConnectionProperties options,
            final MetadataConfig metadata) {
        super(connectionSettings, metadata);

        this.factory = factory;
        this.settings = options;

        // The session uses the adapter's error factory, so errors raised here and by the adapter
        // come from the same object.
        this.errors = factory.getErrors();
        // The debug context writes to the logger inherited from Request.
        this.debugLog = new SqlContext(super.logger);

        return;

    }

    /**
     * Create the error factory for this session.
     *
     * @return the error factory
     */
    @Override
    public ConnectionOptions newFactory() {
        // Builds a new CassandraError on the session logger on every call. It is separate from the
        // errors field.
        return new CassandraError(super.logger);
    }

    /**
     * The startup method (next to open()) sends the startup message over the
     * given connection and checks the authentication method the server asks for.
     *
     * @param connection  the network connection to start up
     */
    private final void startup(final Connection connection) {
        // A throwaway handler with no config. It is only used for the startup and authenticate
        // exchange on this connection.
        final CassandraProtocol proto = CassandraProtocol.create(connection, null);

        try {
            // The timeout is set before the first handshake read. A SocketException here is
            // reported as an I/O error.
            connection.setTimeout(300000);
        } catch (final SocketException socketException) {
            throw this.errors.ioException(socketException, false);
        }

        int opcode;
        try {
            // The ProtocolVersionException catch stays first so that exception escapes unchanged
            // to open's retry loop instead of being turned into a connection error below.
            opcode = proto.startup();
        } catch (final ProtocolVersionException protocolError) {
            // rethrow error
            throw protocolError;
        } catch (final SqlException ex) {
            final String message = ex.getMessage();

            // A message containing the end-of-data text becomes connectionRequestError. Any other
            // startup failure becomes connectionError carrying the original message.
            if (message.indexOf("No more data available to read") >= 0) {
                throw this.errors.connectionRequestError();
            } else {
                throw this.errors.connectionError(message);
            }

        }

        // Only opcodes 2 and 3 let the handshake continue. 0 fails as a connection error and any
        // other value fails as an authentication error that quotes the value.
        if (opcode == 0) {
            throw this.errors.connectionError("protocol error during startup");
        } else if (opcode == 2 || opcode == 3) {
            // expected opcodes, handled below
        } else {
            throw this.errors.authenticationError("invalid opcode (" + opcode + ") received from server");
        }

        // The requested method comes from the options and the required type comes from the
        // server's reply. For example, server type 2 with username/password requested fails before
        // any credentials are sent.
        final int authMethodCode = this.settings.getAuthMethodCode();
        final int authType = proto.getAuthType();

        // Auth type 0 returns before authenticate, so no credentials are sent. Type -1 and unmatched
        // types go straight to authenticate. Types 1 and 2 require the matching method code.
        if (authType == 0) {
            // no authentication required
            return;
        } else if (authType == -1) {
            // nothing to check against the requested method
        } else if (authType == 1 && authMethodCode != CassandraConnectionProperties.AUTH_USER_ID_PASSWORD_CODE) {
            throw this.errors.connectionError(
                    "Server requires username/password authentication, application requested '"
                            + this.settings.getAuthenticationMethod() + "'");

        } else if (authType == 2 && authMethodCode != CassandraConnectionProperties.AUTH_KERBEROS_CODE) {
            throw this.errors.connectionError(
                    "Server requires Kerberos authentication, application requested authentication '"
                            + this.settings.getAuthenticationMethod() + "'");
        }

        // Reached for type -1, for unmatched types, and for types 1 and 2 whose method code
        // matches. The whole options object is passed with the method code.
        proto.authenticate(authMethodCode, this.settings);
    }

    /**
     * Uses a fresh handler without config on the given session's channel. The text and int
     * handlers are created before the query is sent.
     */
    private final boolean checkSchema(final CassandraSession session) {
        final CassandraProtocol proto = CassandraProtocol.create(session.channel, null);
        proto.createTextHandler();
        proto.createIntHandler();

        try {
            // The keyspace name in the query is a fixed literal. Only whether the query runs
            // matters; flush drops any result rows.
            proto.executeQuery("select * from system_schema.keyspaces where keyspace_name = '@@@' ");
            proto.flush();
            return true;
        } catch (final Exception e) {
            // Any exception, including a server error, only yields false; it never propagates out
            // of open.
            return false;
        }
    }

    /**
     * Open a session. Sends a startup message to server and validates reply.
     *
     * @param versionInfo Backend version information.
     * @throws SqlException
     */
    @Override
    public void open(final BaseVersionInfo versionInfo) throws SqlException {
        // The version info must be a CassandraVersionInfo, otherwise the cast throws.
        final CassandraVersionInfo cassInfo = (CassandraVersionInfo) versionInfo;
        // The version starts with the caller's value and is replaced by the server's version
        // string after a successful startup.
        String version = cassInfo.getDatabaseVersion();
        boolean done = false;

        // Session options are formatted into the debug context only when FINE is loggable, so
        // nothing is built otherwise.
        if (super.logger.isLoggable(Level.FINE)) {
            this.debugLog.reset();
            this.debugLog.add("sessionOptions", this.settings.getSessionOptions());
            LogUtil.log(Level.FINE, super.logger, "CassandraSession.open", this.debugLog.toString());
        }

        // Use serverInfo for Cassandra-specific server identification
        this.serverInfo = new CassandraServerInfo();

        // start with protocol V4 unless a version was requested; retry with the version the server reports
        byte protoVersion = 4;
        // "V2", "V3" and "V4" pick versions 2 to 4. Any other non-null text keeps 4 and is itself
        // used later as the protocol label.
        String protoString = cassInfo.getProtocolVersion();

        if (protoString != null) {
            if (protoString.equals("V2")) {
                protoVersion = 2;
            } else if (protoString.equals("V3")) {
                protoVersion = 3;
            } else if (protoString.equals("V4")) {
                protoVersion = 4;
            }
        }
        // Each attempt opens a new Connection. A version rejection closes the old one first, so at
        // most one channel is left open; any other failure closes it before it is rethrown.
        while (!done) {
            // Each attempt builds a new Connection with the current protocol version.
            this.channel = new Connection(this, protoVersion, 1000);
            try {
                // open a connection also does a startup
                this.startup(this.channel);

                // The server details are read from the same channel right after startup, before
                // any other traffic.
                this.serverInfo.readFrom(this.channel);
                this.serverInfo.getVersionNumber();
                version = this.serverInfo.getVersionString();

                done = true;
            } catch (final ProtocolVersionException ex) {
                // The rejected channel is closed and protocol cleared before the next attempt, so
                // no stale handler survives the retry.
                this.channel.close();
                this.protocol = null;
                // For example, starting at 4 and told 3, the loop reconnects with 3. Told 1 or 5,
                // the exception is rethrown and open fails.
                final byte serverVersion = ex.getServerVersion();

                if (serverVersion < 2 || (serverVersion > 4)) {
                    throw ex;
                }
                protoVersion = serverVersion;
            } catch (final RuntimeException ex) {
                // Any other runtime failure closes the channel before it is rethrown, so the
                // failed attempt leaves no open socket.
                this.channel.close();
                throw ex;
            }
        }

        // Only when no version was requested is the label derived from the version that worked.
        // For example, a server that forced a retry at 3 gives "V3".
        if (protoString == null) {
            switch (protoVersion) {
                case 2:
                    protoString = "V2";
                    break;
                case 3:
                    protoString = "V3";
                    break;
                case 4:
                    protoString = "V4";
                    break;
                default:
            }
        }

        // The server's version string is stored back and combined with the protocol label into the
        // full version.
        serverInfo.setVersionString(version);
        final String fullVersion = cassInfo.buildVersionString(protoString, version);

        // The full version is written into the connection metadata and used to look up the
        // database entry that is marked connected.
        super.connectionInfo.getMetadata().setVersion(fullVersion);

        final CassandraVersionInfo envInfo = (CassandraVersionInfo) this.getFactory().getDatabase(fullVersion);
        envInfo.setConnected(true);

        // might throw an exception; the channel is then closed, as `open` stays false
        try {
            this.useKeyspace(this.getConfig().getKeyspaceName());
        } catch (final RuntimeException ex) {
            this.channel.close();
            throw ex;
        }

        // protocol handler for this session
        this.protocol = CassandraProtocol.create(this.channel, this.getConfig());

        // Set only after the keyspace is selected and the protocol is created. A failure before
        // this point leaves the session closed.
        this.open = true;

        // Runs after the session is open, and its outcome only sets schemaAvailable.
        this.schemaAvailable = this.checkSchema(this);

        return;
    }

    /**
     * Sends USE on the current channel through a configless handler and flushes the reply.
     */
    private final void useKeyspace(final String keyspace) throws SqlException {
        final CassandraProtocol proto = CassandraProtocol.create(this.channel, null);

        try {
            // The quoted form keeps the name's case. For example, keyspace MyKs is sent as use
            // "MyKs".
            proto.executeUpdate("use \"" + keyspace + "\"");
            proto.flush();
        } catch (final SqlException e) {
            // If the quoted form fails with SqlException, the bare name is tried, which CQL folds
            // to lower case. A second failure propagates to open.
            proto.executeUpdate("use " + keyspace);
            proto.flush();
        }
    }

    @Override
    public void close() throws SqlException {
        // Calling close again, or on a session that never opened, does nothing. open closes its
        // own channel on failure.
        if (!this.open) {
            return;
        }

        this.channel.close();
        this.open = false;
    }

    @Override
    public AdapterFactory getFactory() {
        return this.factory;
    }

    @Override
    public BaseConnectionProperties getOptions() {
        return this.settings;
    }

    @Override
    public RowCursor execute(
            final QueryNode queryNode,
            final long optionFlags,
            final boolean returnRowIds) throws SqlException {
        // Fails fast when open has not completed.
        if (!this.open) {
            throw this.errors.notConnected();
        }

        boolean isUpdate = false;
        // Only for list tables: the first six characters of the trimmed, lowercased SQL text
        // decide the flag. For example, "  DELETE FROM t" gives "delete", so it is true.
        if (((CassandraTable) queryNode.getSource().getTarget()).tableType == TableDefinition.KIND_LIST) {
            final String verb = this.getContext().getSql().trim().substring(0, 6).toLowerCase();
            isUpdate = verb.equals("update") || verb.equals("delete");
        }
        // The list-table flag becomes buildSelect's returnRowIds argument and is handed on to
        // SqlWhereBuilder.
        final String cql = this.buildSelect(queryNode, VALUE_ONE, null, isUpdate);
        final CassandraProtocol proto = CassandraProtocol.create(this.channel, this.getConfig());
        // The count returned by executeQuery and the node's column count together position the
        // cursor.
        final int resultCount = this.runQuery(cql, proto);
        final ResultCursor cursor = new ResultCursor(this, proto, queryNode, false);
        cursor.seek(resultCount, ((QueryResult) queryNode).columns.size());
        return cursor;
    }

    /**
     * Sends s as a query; runStatement throws notConnected before anything is sent.
     */
    final int runQuery(final String s, final CassandraProtocol proto) throws SqlException {
        return this.runStatement(s, proto, false);
    }

    /**
     * Same as runQuery, but the text goes through executeUpdate.
     */
    final int runUpdate(final String s, final CassandraProtocol proto) throws SqlException {
        return this.runStatement(s, proto, true);
    }

    /**
     * Update statements go through executeUpdate and queries through executeQuery. The value
     * returned is what that call returns. Statements are logged at CONFIG before being sent.
     */
    private final int runStatement(final String s, final CassandraProtocol proto, final boolean update)
            throws SqlException {
        int result = 0;
        SqlException sqlEx = null;
        if (!this.open) {
            throw this.errors.notConnected();
        }

        // Each statement's text is logged at CONFIG before it reaches the server.
        if (super.logger.isLoggable(Level.CONFIG)) {
            super.logger.logp(Level.CONFIG,
                    super.logger.getName(), "CassandraSession.query", s);
        }

        int lastStatus = 0;
        try {
            // The update flag alone chooses between executeUpdate and executeQuery on the given
            // handler.
            result = update
                    ? proto.executeUpdate(s)
                    : proto.executeQuery(s);

            if (0 < lastStatus) {
                this.addWarning(this.errors.warning(lastStatus));
            }

        } catch (final SqlException ex) {
            // A failed call's SqlException is kept here and rethrown unchanged from the finally
            // block. Other runtime exceptions pass straight through.
            sqlEx = ex;
        } finally {
            if (sqlEx != null) {
                throw sqlEx;
            }
        }
        return result;
    }

    final String buildSelect(
            final QueryNode node,
            final int limitImpt,
            final String inClause,
            final boolean returnRowIds)
            throws SqlException {
        // The builder assembles SELECT, the column list, the quoted table and an optional WHERE.
        final StringBuilder query = new StringBuilder(100);
        query.append("SELECT ");
        final int colCount = ((QueryResult) node).columns.size();

        if (0 < colCount) {
            // The first column is always written, even a list-id column. Later columns are skipped
            // when they are list ids.
            CassandraColumn col = (CassandraColumn) ((QueryResult) node).columns.get(0).getColumn();

            String prev = col.qualifiedName;

            query.append(prev);

            // Runs of equal qualified names collapse to one entry, but only when adjacent. For
            // example, a, b, b, c gives "a, b, c", while a, b, a gives "a, b, a".
            for (int i = 1; i < colCount; i += 1) {
                col = (CassandraColumn) ((QueryResult) node).columns.get(i).getColumn();
                final String name = col.qualifiedName;

                if (col.complexFieldType != CassandraColumn.COMPLEX_LIST_ID) {
                    if (!prev.equals(name)) {
                        query.append(", ");
                        query.append(name);
                    }
                }
                prev = name;
            }
            // Child node columns follow the parent's and are only added when the parent has at
            // least one column.
            final int childCount = node.getChildCount();

            for (int i = 0; i < childCount; i += 1) {
                final QueryResult result = node.getChild(i);
                final int childColumnCount = result.columns.size();
                // prev is reset per child, so a child's first column is never collapsed into the
                // previous node's last one.
                prev = "";

                for (int j = 0; j < childColumnCount; j += 1) {
                    final CassandraColumn childColumn = (CassandraColumn) result.columns.get(j).getColumn();
                    final String name = childColumn.qualifiedName;
                    if (childColumn.complexFieldType != CassandraColumn.COMPLEX_LIST_ID) {
                        if (!prev.equals(name)) {
                            query.append(", ");
                            query.append(name);
                        }
                    }
                    prev = name;
                }
            }
        }

        // Keyspace and table are each double-quoted. For example, keyspace shop and parent orders
        // give FROM "shop"."orders".
        query.append(" FROM \"");
        final CassandraTable table = (CassandraTable) node.getSource().getTarget();
        final String ks = table.getKeyspace().getName();
        // parentObjectName is used when set, otherwise the table name.
        String tbl = table.parentObjectName;

        if (null == tbl) {
            tbl = table.getName();
        }
        query.append(ks);
        query.append("\".\"");
        query.append(tbl);
        query.append('"');

        final QueryFilter filter = node.getFilter();

        if (null != filter) {

            // The filter is rendered by SqlWhereBuilder with the list-table update flag.
            final StringBuilder where = new SqlWhereBuilder(this, returnRowIds).render(filter);

            // An empty rendering adds no WHERE. A non-empty one is always followed by ALLOW
            // FILTERING.
            if (0 < where.length()) {
                query.append(" WHERE ").append(where).append(" ALLOW FILTERING");
            }

        }

        return query.toString();
    }

    @Override
    public boolean isSingleStatement(final QueryNode qNode) throws SqlException {
        // A node with zero or one child counts as a single statement.
        if (qNode.getChildCount() > 1) {
            return false;
        }
        return true;
    }

    @Override
    public String toCql(final QueryNode qNode) throws SqlException {
        boolean isUpdate = false;
        // Same list-table detection as execute, so the text returned matches what execute would
        // send.
        if (((CassandraTable) qNode.getSource().getTarget()).tableType == TableDefinition.KIND_LIST) {
            final String verb = this.getContext().getSql().trim().substring(0, 6).toLowerCase();
            isUpdate = verb.equals("update") || verb.equals("delete");
        }
        return this.buildSelect(qNode, 1, null, isUpdate);
    }

    @Override
    public ConnectionHandle executeNative(
            final NativeOperationDef command,
            final ColumnMetadata[] columns,
            final Object[] parameters) throws SqlException {
        // Fails before the command name is looked at.
        if (!this.open) {
            throw this.errors.notConnected();
        }

        // The only status ever reported; a failure surfaces as an exception instead.
        final String status = "ok";

        // Any other command name runs nothing, but still returns the one-row status table.
        if (command.getName().equals(execNativeName)) {
            // parameters[0] is the CQL text, sent as an update through the session's protocol
            // handler.
            final String cql = (String) parameters[0];
            this.runUpdate(cql, this.protocol);

            // With only the CQL argument, the text itself decides whether to refresh the schema.
            if (parameters.length < 2) {
                final char[] buffer = StringUtil.toCharArray(cql);
                int start;

                // Leading whitespace is skipped; start ends on the first non-whitespace character.
                for (start = 0; Character.isWhitespace(buffer[start]); start += 1) {
                }

                // refresh the schema after DROP, ALTER or CREATE statements
                if (cql.length() > start + 4) {
                    // Matches DROP in any letter case followed by whitespace. For example, "  drop
                    // table t" gives start 2 with whitespace at index 6, so the schema is
                    // refreshed. "DROPX" and "DROP" alone do not match.
                    if ('D' == buffer[start] || 'd' == buffer[start]) {
                        if ('R' == buffer[start + 1] || 'r' == buffer[start + 1]) {
                            if ('O' == buffer[start + 2] || 'o' == buffer[start + 2]) {
                                if ('P' == buffer[start + 3] || 'p' == buffer[start + 3]) {
                                    if (Character.isWhitespace(buffer[start + 4])) {
                                        this.refreshSchema();
                                    }
                                }
                            }
                        }
                    } else if (cql.length() > start + 5) {
                        // ALTER needs one more character than DROP and is only tried when the
                        // first letter is not D. CREATE, one longer still, is tried when ALTER
                        // does not match.
                        if ((('A' == buffer[start]) || ('a' == buffer[start]))
                                && (('L' == buffer[start + 1]) || ('l' == buffer[start + 1]))
                                && (('T' == buffer[start + 2]) || ('t' == buffer[start + 2]))
                                && (('E' == buffer[start + 3]) || ('e' == buffer[start + 3]))
                                && (('R' == buffer[start + 4]) || ('r' == buffer[start + 4]))
                                && (Character.isWhitespace(buffer[start + 5]))) {
                            this.refreshSchema();
                        } else if (cql.length() > start + 6 && (('C' == buffer[start])
                                || ('c' == buffer[start])) && (('R' == buffer[start + 1])
                                        || ('r' == buffer[start + 1])) && (('E' == buffer[start + 2])
                                                || ('e' == buffer[start + 2])) && (('A' == buffer[start + 3])
                                                        || ('a' == buffer[start + 3])) && (('T' == buffer[start + 4])
                                                                || ('t' == buffer[start + 4])) && (('E' == buffer[start + 5])
                                                                        || ('e' == buffer[start + 5])) && (Character.isWhitespace(buffer[start + 6]))) {
                            this.refreshSchema();
                        }
                    }
                }
            } else {
                // With a second argument, that Boolean alone decides the refresh and the keyword
                // scan is skipped.
                final boolean refreshAfterExecute = (Boolean) parameters[1];

                if (refreshAfterExecute) {
                    this.refreshSchema();
                }
            }
        }

        // The reply is a one-column STATUS table with a single row, built with the column
        // definitions of the current metadata.
        final CassandraMetadata meta = (CassandraMetadata) this.getMetadataHolder().getMetadata();
        final String[] names = new String[] { "STATUS" };

        final StringRowTable table = new StringRowTable(
                names,
                meta.columns);

        table.addRow(new String[] { status });
        table.finalizeWidths();

        return table;
    }

    private final void refreshSchema() {
        // The refresh runs as a statement through the session's context.
        this.getContext().execute("refresh schema CASSANDRA");

    }

    @Override
    public NativeOperationDef[] getNativeCommands() throws SqlException {
        final boolean testProcsEnabled = this.getConfig().getEnableTestProcs() != 0;

        // only EXEC_NATIVE is offered
        final NativeOperationDef[] commands = new NativeOperationDef[1 + (testProcsEnabled ? 0 : 0)];

        int slot = 0;

        // The two parameters line up with parameters[0] and parameters[1] as read by
        // executeNative.
        final CassandraParameter[] params = new CassandraParameter[] {
            new CassandraParameter("CQL", 12),
            new CassandraParameter("REFRESH_AFTER_EXEC", 16) };

        // The command is described by a CassandraIndex carrying EXEC_NATIVE and its two
        // parameters.
        commands[slot++] = new CassandraIndex(execNativeName, params);
        return commands;
    }

    @Override
    public void prepareNative(final NativeOperationDef def) throws SqlException {
        // Native commands need no preparation; executeNative sends the CQL text directly.
        return;
    }

    @Override
    public int executeBatch(final Mutation mutation) throws SqlException {
        // Fails before any statement text is built.
        if (!this.open) {
            throw this.errors.notConnected();
        }

        int size = 0;
        final StringBuilder query = new StringBuilder(100);
        final String ks = mutation.target.getTableDef().getKeyspace().getName();

        // The row count is returned even when a builder skips some rows or sends nothing.
        size = mutation.rows.length;

        // An empty mutation builds nothing, sends nothing and returns 0.
        if (size != 0) {
            int complexTypesFound = 0;

            // combine the complex field kinds of all columns
            for (final ColumnRef col : mutation.columns) {
                // The kinds are OR-ed together. For example, one set column plus plain columns
                // (kind 0) gives exactly COMPLEX_SET, while a set column together with a map key
                // column falls into the map branch.
                complexTypesFound |= ((CassandraColumn) col.getColumn()).complexFieldType;
            }

            if (0 == complexTypesFound) {
                // plain columns only
                switch (mutation.operation) {
                    case Mutation.INSERT:
                        this.appendInsert(mutation, query);
                        break;
                    case Mutation.DELETE:
                        this.appendDelete(mutation, query);
                        break;
                    case Mutation.UPDATE:
                        this.appendUpdate(mutation, query);
                        break;
                }
            } else if (CassandraColumn.COMPLEX_SET == complexTypesFound) {
                // The last column of kind COMPLEX_SET wins; the builders treat the columns before
                // it as keys.
                int setIndex = -1;

                for (int i = 0, n = mutation.columns.length; i < n; i += 1) {
                    if (CassandraColumn.COMPLEX_SET == ((CassandraColumn) mutation.columns[i].getColumn()).complexFieldType) {
                        setIndex = i;
                    }
                }

                // The set column's qualified name is read here, before the INSERT case checks
                // setIndex.
                final String setColumnName = ((CassandraColumn) mutation.columns[setIndex].getColumn()).qualifiedName;
                switch (mutation.operation) {
                    case Mutation.INSERT:
                        if (-1 == setIndex) {
                            throw this.errors.restrictionException(CassandraError.NULL_VALUE_ERROR_CODE);
                        }
                        // The same builder serves add (isAdd true, "+") and delete (isAdd false,
                        // "-"). The columns before `setIndex` act as keys.
                        this.appendAddToSet(mutation, query, ks, setColumnName, setIndex, true);
                        break;
                    case Mutation.DELETE:
                        this.appendAddToSet(mutation, query, ks, setColumnName, setIndex, false);
                        break;
                    case Mutation.UPDATE:
                        this.appendReplaceInSet(mutation, query, ks, setColumnName, setIndex);
                        break;
                }
            } else if (0 != (complexTypesFound & (CassandraColumn.COMPLEX_MAP_KEY | CassandraColumn.COMPLEX_OTHER))) {
                // The last map key and last map value columns are recorded; either may stay -1.
                int mapKeyIndex = -1;
                int mapValueIndex = -1;

                for (int i = 0, n = mutation.columns.length; i < n; i += 1) {
                    final int v = ((CassandraColumn) mutation.columns[i].getColumn()).complexFieldType;
                    if (CassandraColumn.COMPLEX_MAP_KEY == v) {
                        mapKeyIndex = i;
                    } else if (CassandraColumn.COMPLEX_OTHER == v) {
                        mapValueIndex = i;
                    }
                }
                // The map column's name comes from the key column, or from the value column when
                // there is no key column.
                final String mapColumnName = ((CassandraColumn) mutation.columns[-1 == mapKeyIndex ? mapValueIndex : mapKeyIndex]
                        .getColumn())
                        .qualifiedName;

                switch (mutation.operation) {
                    case Mutation.INSERT:
                        // Put needs both key and value. Delete needs only the key. Update copes
                        // with a missing value by reading it from the server.
                        if (-1 == mapKeyIndex || -1 == mapValueIndex) {
                            throw this.errors.restrictionException(CassandraError.NULL_VALUE_ERROR_CODE);
                        }
                        this.appendMapPut(mutation, query, ks, mapColumnName, mapKeyIndex, mapValueIndex);
                        break;
                    case Mutation.DELETE:
                        if (-1 == mapKeyIndex) {
                            throw this.errors.restrictionException(CassandraError.NULL_VALUE_ERROR_CODE);
                        }
                        this.appendMapRemove(mutation, query, ks, mapColumnName, mapKeyIndex);
                        break;
                    case Mutation.UPDATE:
                        this.appendMapUpdate(mutation, query, ks, mapColumnName, mapKeyIndex, mapValueIndex);
                        break;
                }
            } else if (0 != (complexTypesFound & (CassandraColumn.COMPLEX_LIST | CassandraColumn.COMPLEX_LIST_ID))) {
                // Records the list value column and the list-id column; the id may stay -1.
                int listValueIndex = -1;
                int listIdIndex = -1;

                for (int i = 0, n = mutation.columns.length; i < n; i += 1) {
                    final int type = ((CassandraColumn) mutation.columns[i].getColumn()).complexFieldType;
                    if (CassandraColumn.COMPLEX_LIST == type) {
                        listValueIndex = i;
                    } else if (CassandraColumn.COMPLEX_LIST_ID == type) {
                        listIdIndex = i;
                    }
                }

                // All three list operations need the value column.
                if (-1 == listValueIndex) {
                    throw this.errors.restrictionException(CassandraError.NULL_VALUE_ERROR_CODE);
                }
                final String listColumnName = ((CassandraColumn) mutation.columns[listValueIndex].getColumn()).qualifiedName;

                switch (mutation.operation) {
                    case Mutation.INSERT:
                        this.appendAddToList(mutation, query, ks, listColumnName, listValueIndex, listIdIndex);
                        break;
                    case Mutation.DELETE:
                        this.appendRemoveFromList(mutation, query, ks, listColumnName, listValueIndex, listIdIndex);
                        break;
                    case Mutation.UPDATE:
                        this.appendReplaceInList(mutation, query, ks, listColumnName, listValueIndex, listIdIndex);
                        break;
                }
            } else {
                // plain columns only
                switch (mutation.operation) {
                    case Mutation.INSERT:
                        this.appendInsert(mutation, query);
                        break;
                    case Mutation.DELETE:
                        this.appendDelete(mutation, query);
                        break;
                    case Mutation.UPDATE:
                        this.appendUpdate(mutation, query);
                        break;
                }
            }

            // Sent with executeUpdate, the same call runUpdate uses for updates. A batch whose
            // rows were all skipped leaves no text, and nothing is sent.
            if (0 < query.length()) {
                this.protocol.executeUpdate(query.toString());
            }
        }

        // The input row count is returned, not the number of statements written.
        return size;
    }

    @Override
    public int getRetries() {
        // This session reports no retries.
        return 0;
    }

    @Override
    public void setFetchSize(final int size) {
        return;
    }

    @Override
    public int getTimeout() {
        return 0;
    }

    @Override
    public int getBatchLimit() {
        return 0;
    }

    @Override
    public int getFetchSize(final int currentFetchSize) {
        return 0;
    }

    @Override
    public Query createQuery(final Query.Type type) throws SqlException {
        return null;
    }

    @Override
    public HashMap<String, Integer> getKeyspaces(final ColumnSetBase cset) throws SqlException {
        return null;
    }

    @Override
    public HashMap<String, Integer> getTables(final MetadataSource source, final boolean ddl) throws SqlException {
        return null;
    }

    @Override
    public HashMap<String, Integer> getColumns(
            final MetadataSource source,
            final BaseStatement wheres,
            final int tableOnly)
            throws SqlException {
        return null;
    }

    @Override
    public HashMap<String, Integer> getIndexes(final ColumnRef column) throws SqlException {
        return null;
    }

    @Override
    public HashMap<String, Integer> getKeys(
            final MetadataSource source,
            final ColumnRef table,
            final MetadataColumnFilter colDetails)
            throws SqlException {
        return null;
    }

    @Override
    public long getServerTime() throws SqlException {
        return 0;
    }

    @Override
    public RowCursor getRows(
            final MetadataSource source,
            final QueryFilter whereClause,
            final long userFlags) throws SqlException {
        return null;
    }

    @Override
    public String getCurrentId() {
        // The server's version string stands in as the id; serverInfo is only set by open.
        return this.serverInfo.getVersionString();
    }

    @Override
    public String getWarnings() {
        return null;
    }

    /**
     * Return the underlying error & messages factory.
     *
     * @return the Error factory
     */

    public CassandraError getErrorHandler() {
        return this.errors;
    }

    /**
     * Convenience method to access the Logger object.
     *
     * @return the session logger
     */

    public Logger getSessionLogger() {
        return super.logger;
    }

    /**
     * Get a StringBuilder small enough to be quickly reset, but large enough to contain a typical query.
     *
     * @return a StringBuilder
     */

    @Override
    public StringBuilder getStringBuilder() {
        // Returns the shared queryBuffer, not a new builder.
        return this.queryBuffer;
    }

    /**
     * Get a char buffer with at least n bytes capacity. It may be larger.
     *
     * @param n
     * @return a char array
     */

    @Override
    public char[] allocChars(final int n) {
        // A new array of exactly n is made only when the current one is too short; old contents
        // are not carried over. For example, with length 0, a request for 256 allocates 256, and a
        // later request for 100 returns that same array.
        if (this.charBuffer.length < n) {
            this.charBuffer = new char[n];
        }

        return this.charBuffer;
    }

    /**
     * Convenience method to access the Logger object.
     *
     * @return the session logger
     */
    @Override
    public Logger getLogger() {
        return super.logger;
    }

    /**
     * Get the current debug context.
     *
     * @return the parsing context
     */
    @Override
    public SqlContext getSqlContext() {
        return this.debugLog;
    }

    @Override
    public int getBufferSize() {

        return 0;
    }

    /**
     * Get the connection options object for this session.
     *
     * @return
     *         the options object for this session
     */
    @Override
    public CassandraConnectionProperties getConfig() {
        return this.settings;
    }

    /**
     * Get a byte buffer of at least n bytes. It may be larger.
     *
     * @param n
     * @return a byte array
     */
    @Override
    public byte[] allocBytes(final int n) {
        // Same growth rule as allocChars: exactly n when too small, otherwise the existing,
        // possibly larger array.
        if (this.byteBuffer.length < n) {
            this.byteBuffer = new byte[n];
        }

        return this.byteBuffer;
    }

    @Override
    public void release() {

        return;
    }

    public CassandraVersionInfo getVersionInfo() {
        // Reads the connection info from the metadata holder; the metadata must be a
        // CassandraMetadata.
        return ((CassandraMetadata) this.getMetadataHolder().getMetadata()).getConnectionInfo();
    }

    @Override
    public CassandraError getErrors() {
        return this.errors;
    }

    /**
     * Wrap a string in single quotes, doubling any quotes inside it.
     */
    private final String quote(final String s) {
        // matches counts the quotes doubled so far. It also offsets later insert positions in
        // quoteBuffer.
        int matches = 0;
        final int len = s.length();
        final char[] chars = StringUtil.toCharArray(s);
        // The scan runs over the character array from StringUtil, starting at startOffset. base
        // maps array positions back to string positions.
        int pos = StringUtil.startOffset(s);
        final int base = pos;
        final int stop = len + pos;
        boolean foundNewQuote = true;

        // Each pass scans on from pos to the next quote. The first quote found copies s into
        // quoteBuffer once; every quote found gets a second quote inserted after adjusting for
        // earlier inserts.
        while (foundNewQuote) {
            foundNewQuote = false;
            for (; pos < stop; pos += 1) {
                if (chars[pos] == '\'') {
                    foundNewQuote = true;

                    break;
                }
            }

            if (foundNewQuote && pos <= stop) {
                if (0 == matches) {
                    if (null == this.quoteBuffer) {
                        this.quoteBuffer = new StringBuilder(len + (len >> 2) + 2);
                    } else {
                        this.quoteBuffer.setLength(0);
                    }

                    this.quoteBuffer.append(s);
                }
                // For example, "a'b'c": the quote at 1 inserts at 1, giving a''b'c. The quote at 3
                // inserts at 3 + 1 = 4, giving a''b''c.
                this.quoteBuffer.insert(pos + matches - base, '\'');
                matches += 1;
                pos += 1;
            }
        }

        // Without any quote, s is wrapped directly and quoteBuffer is untouched. For example,
        // "it's" becomes 'it''s'.
        if (0 < matches) {
            return '\'' + this.quoteBuffer.toString() + '\'';
        } else {
            return '\'' + s + '\'';
        }
    }

    /**
     * Writes o as a CQL literal chosen by dataType into buffer. Every statement builder and
     * appendWhereClause use it.
     */
    public void appendValue(
            final StringBuilder buffer, final int dataType, final Object o) {
        // A null value of any type becomes the bare word null with surrounding spaces.
        if (null == o) {
            buffer.append(" null ");
        } else {
            switch (dataType) {
                // ASCII, inet and varchar values are single-quoted by quote, with embedded quotes
                // doubled.
                case TypeRegistry.TYPE_ID_ASCII:
                case TypeRegistry.TYPE_ID_INET:
                case TypeRegistry.TYPE_ID_VARCHAR: {
                    buffer.append(this.quote(o.toString()));

                    break;
                }

                case TypeRegistry.TYPE_ID_BLOB: {
                    // Blobs become 0x followed by two lowercase hex digits per byte. An empty
                    // array gives just 0x.
                    final byte[] data = ((BinaryValue) o).getBytes();
                    int val;

                    buffer.append("0x");

                    for (int i = 0, len = data.length; i < len; i += 1) {
                        val = data[i];
                        // Masking both nibbles with 0xf makes sign extension irrelevant. For
                        // example, byte 0xff (val -1) gives "ff", and bytes 0x0a, 0xff give
                        // 0x0aff.
                        buffer.append(CassandraSession.HEX_DIGITS[val >>> 4 & 0xf]).append(CassandraSession.HEX_DIGITS[val & 0xf]);
                    }

                    break;
                }

                case TypeRegistry.TYPE_ID_DECIMAL: {
                    BigDecimal dec = (BigDecimal) o;
                    // Decimals are forced to the configured scale with half-down rounding. For
                    // example, with scale 2, 1.235 becomes 1.23 and 1.2 becomes 1.20.
                    final int scale = this.getConfig().getDecimalScale();

                    if (scale != dec.scale()) {
                        dec = dec.setScale(scale, BigDecimal.ROUND_HALF_DOWN);
                    }

                    buffer.append(dec.toString());

                    break;
                }

                case TypeRegistry.TYPE_ID_DOUBLE:
                case TypeRegistry.TYPE_ID_FLOAT: {
                    // %.20E in the root locale gives 20 mantissa digits after a '.' and an uppercase
                    // exponent, whatever the default locale. Trailing zeros and a bare point are
                    // then stripped, and "E+00" is dropped. For example, 1.5 gives
                    // "1.50000000000000000000E+00", which becomes "1.5", and 1e10 becomes "1E+10".
                    final String cutoff = String.format(Locale.ROOT, "%.20E", o);
                    String formatted = cutoff;

                    // strip trailing zeros of the mantissa and a zero exponent
                    if (cutoff.contains(".")) {
                        final int exIndex = cutoff.indexOf('E');

                        if (exIndex > -1) {
                            final String exp = cutoff.substring(exIndex);
                            final String val = cutoff.substring(0, exIndex);
                            if (val.indexOf(".") < 0) {
                                formatted = val;
                            } else {
                                formatted = val.replaceAll("0*$", "").replaceAll("\\.$", "");
                            }

                            if (!exp.equals("E+00")) {
                                formatted = formatted + exp;
                            }
                        } else {
                            if (cutoff.indexOf(".") < 0) {
                                formatted = cutoff;
                            } else {
                                formatted = cutoff.replaceAll("0*$", "").replaceAll("\\.$", "");
                            }
                        }
                    } else {
                        formatted = cutoff;
                    }

                    // %E also upper-cases the special values to INFINITY, -INFINITY and NAN. These
                    // have no point, so they pass unchanged to here and are given mixed case. A
                    // negative exponent stays, as in 0.001 giving 1E-03.
                    if (formatted.equals("INFINITY")) {
                        formatted = "Infinity";

                    } else if (formatted.equals("-INFINITY")) {
                        formatted = "-Infinity";

                    } else if (formatted.equals("NAN")) {
                        formatted = "NaN";
                    }

                    buffer.append(formatted);

                    break;
                }

                case TypeRegistry.TYPE_ID_TIMESTAMP: {
                    // The instant in milliseconds comes from whole seconds plus nanos truncated to
                    // milliseconds.
                    final long millis = ((TimestampValue) o).getSeconds() * 1000L
                            + ((TimestampValue) o).getNanos() / 1000000;

                    final Calendar timeCal = this.getContext().getCalendar();
                    timeCal.setTimeInMillis(millis);

                    // The instant is shifted back by the offset of the context calendar's zone at
                    // that instant before being printed. For example, an offset of one hour
                    // subtracts 3600000 ms.
                    final long offset = timeCal.getTimeZone().getOffset(millis);
                    final Timestamp ts = new Timestamp(millis - offset);

                    // Timestamp.toString drops trailing zeros of the fraction; the literal
                    // carries exactly three millisecond digits.
                    final String text = ts.toString();
                    buffer.append("'").append(text, 0, text.indexOf('.'));
                    // The fraction is rebuilt from the nanos as three digits. For example, nanos
                    // 50000000 print as ".05" from toString but are written as ".050", followed by
                    // +0000 and the closing quote.
                    buffer.append(String.format(".%03d", ts.getNanos() / 1000000));
                    buffer.append("+0000'");

                    break;
                }

                case TypeRegistry.TYPE_ID_DATE: {
                    // Only whole seconds are used for dates; nanos are ignored and DateUtil
                    // formats the value between single quotes.
                    final long millis = ((TimestampValue) o).getSeconds() * 1000L;
                    final String timestamp = DateUtil.format(new Date(millis));

                    buffer.append("'").append(timestamp).append("'");

                    break;
                }

                case TypeRegistry.TYPE_ID_TIME: {
                    // Seconds are split into hours, minutes and seconds, each padded to two
                    // digits. For example, 3725 gives '01:02:05'.
                    int seconds = ((TimeValue) o).getSeconds();
                    final int hours = seconds / (60 * 60);
                    seconds -= hours * 60 * 60;
                    final int minutes = seconds / (60);
                    seconds -= minutes * 60;

                    buffer.append("'").append(hours < 10
                            ? "0" + hours
                            : hours)
                    .append(':').append(minutes < 10
                            ? "0" + minutes
                            : minutes)
                    .append(':').append(seconds < 10
                            ? "0" + seconds
                            : seconds);
                    final int subseconds = ((TimeValue) o).getNanos();

                    // The nine-zero suffix is cut back by the digit count of the nanos, and the
                    // digits are appended, giving a zero-padded nine-digit fraction. For example,
                    // 5000 gives .000005000; zero nanos add no fraction.
                    if (subseconds > 0) {
                        buffer.append(CassandraSession.NANOS_SUFFIX);
                        final String num = String.valueOf(subseconds);
                        final int numDigits = num.length();
                        buffer.setLength(buffer.length() - numDigits);
                        buffer.append(num);
                    }

                    buffer.append("'");

                    break;
                }

                default: {
                    // Every other type is written unquoted with toString.
                    buffer.append(o.toString());
                }
            }
        }
    }

    /**
     * Append INSERT statements for all rows.
     *
     * @param mutation
     *            the rows to be inserted
     */
    private final void appendInsert(final Mutation mutation, final StringBuilder query) {
        // Builds one INSERT per row into the given builder, with column names and values in
        // matching order.
        final int colCount = mutation.columns.length;
        int bindCount;
        Object[] values;
        final int rowCount = mutation.rows.length;

        // Only multi-row mutations are wrapped in a batch; each INSERT ends with "); ".
        if (1 < rowCount) {
            query.append("BEGIN BATCH ");
        }

        for (int i = 0; i < rowCount; i += 1) {
            values = ((Object[]) mutation.rows[i]);
            query.append("INSERT INTO ");

            final CassandraTable table = (CassandraTable) mutation.target.getTarget();
            final String ks = table.getKeyspace().getName();
            final String tbl = table.getName();
            query.append('"');
            query.append(ks);
            query.append("\".\"");
            query.append(tbl);
            query.append("\" (");
            // The value list is built separately and appended after the column list closes.
            final StringBuilder valueList = new StringBuilder(") VALUES (");
            // Both groupings are recreated for every row, so no element carries over between rows.
            HashMap<String, int[]> tupleValues = null;
            HashMap<String, ArrayList<Integer>> udtValues = null;
            bindCount = 0;

            for (int c = 0; c < colCount; c += 1) {
                final CassandraColumn col = (CassandraColumn) mutation.columns[c].getColumn();
                String name;

                // Separate update for UDTs
                if (col.getUdtElement() != null) {
                    // UDT field columns are grouped under their parent column's name in input
                    // order and written later as one literal.
                    name = col.parentQualifiedName;
                    if (udtValues == null) {
                        udtValues = new HashMap<String, ArrayList<Integer>>();
                    }

                    ArrayList<Integer> indexes = udtValues.get(name);

                    if (indexes == null) {
                        indexes = new ArrayList<Integer>();
                        udtValues.put(name, indexes);
                    }

                    indexes.add(c);

                    continue;
                }

                // Collect all tuple index values
                final int idx = col.tupleIndex;
                // Tuple elements (1-based tupleIndex) fill an array sized to the tuple's field
                // count. Slots start at -1 so missing elements become null. For example, a 3-tuple
                // given elements 1 and 3 is written as (v1,  null, v3).
                if (idx > 0) {
                    if (tupleValues == null) {
                        tupleValues = new HashMap<String, int[]>();
                    }

                    int[] elementIndexes = tupleValues.get(col.qualifiedName);
                    if (elementIndexes == null) {
                        elementIndexes = new int[col.numFieldsInTuple];
                        Arrays.fill(elementIndexes, -1);
                        tupleValues.put(col.qualifiedName, elementIndexes);
                    }

                    elementIndexes[idx - 1] = c;
                    continue;
                }

                // Plain columns are written directly; bindCount decides whether a separator comes
                // first.
                query.append(bindCount == 0 ? "" : ", ").append(col.qualifiedName);

                if (bindCount > 0) {
                    valueList.append(", ");
                }

                this.appendValue(valueList, col.getDataType(), values[c]);

                bindCount += 1;
            }

            if (udtValues != null) {
                for (final String columnName : udtValues.keySet()) {
                    // UDT and tuple columns follow in HashMap iteration order. Names and values
                    // stay paired because both are appended in the same iteration.
                    query.append((bindCount != 0) ? ", " : "").append(columnName);
                    final ArrayList<Integer> items = udtValues.get(columnName);
                    // A UDT becomes {field: value, ...} with unquoted field names. For example,
                    // street and city give {street: 'x', city: 'y'}.
                    valueList.append((bindCount != 0 ? ", {" : "{"));

                    for (int j = 0; j < items.size(); j += 1) {

                        final int cIndex = items.get(j);
                        final CassandraColumn col = (CassandraColumn) mutation.columns[cIndex].getColumn();

                        if (j > 0) {
                            valueList.append(", ");
                        }

                        valueList.append(col.getUdtElement()).append(": ");
                        this.appendValue(valueList, col.getDataType(), values[cIndex]);
                    }

                    valueList.append('}');
                    bindCount += 1;
                }
            }

            if (tupleValues != null) {
                for (final String columnName : tupleValues.keySet()) {
                    query.append((bindCount != 0) ? ", " : "").append(columnName);
                    final int[] items = tupleValues.get(columnName);
                    valueList.append((bindCount != 0 ? ", (" : "("));

                    for (int j = 0; j < items.length; j += 1) {

                        final int cIndex = items[j];
                        if (j > 0) {
                            valueList.append(", ");
                        }
                        // An element never supplied writes null in its position.
                        if (cIndex == -1) {
                            valueList.append(" null");
                        }
                        else {
                            this.appendValue(
                                    valueList,
                                    ((CassandraColumn) mutation.columns[cIndex].getColumn()).getDataType(),
                                    values[cIndex]);
                        }
                    }

                    valueList.append(')');
                    bindCount += 1;
                }
            }

            // The value list begins with ") VALUES (", which closes the column list.
            query.append(valueList);
            query.append("); ");
        }

        if (1 < rowCount) {
            query.append(" APPLY BATCH ");
        }

        return;
    }

    private final void appendUpdate(final Mutation mutation, final StringBuilder buffer) throws SqlException {
        // The first keys.length columns are the key columns; the rest are SET targets.
        final int colCount = mutation.columns.length;
        final int keyCount = mutation.keys.length;
        final int batchLength = mutation.rows.length;

        // is this a udt update (add condition) or an replace update otherwise
        for (int i = 0; i < colCount; i += 1) {
            final CassandraColumn col = (CassandraColumn) mutation.columns[i].getColumn();

            // Tuple and UDT update require knowledge about old data
            if (col.tupleIndex > 0 || col.udtElement != null) {
                // Any tuple or UDT column, key or not, sends the whole mutation through
                // appendConditionalUpdate, which needs the stored values.
                this.appendConditionalUpdate(mutation, buffer);
                return;
            }
        }

        // Only multi-row mutations get a batch wrapper.
        if (1 < batchLength) {
            buffer.append("BEGIN BATCH ");
        }

        for (int row = 0; row < batchLength; row += 1) {
            final Object[] newValues = ((Object[]) mutation.rows[row]);
            final Object[] oldValues = mutation.oldRows[row];

            // starts with key protection
            for (int i = 0; i < keyCount; i += 1) {
                // Key values are compared by reference, not with equals, so new and old rows must
                // hold the same key objects or the update fails.
                if (newValues[i] != oldValues[i]) {
                    throw this.errors.restrictionException(CassandraError.PRIMARY_KEY_ERROR_CODE);
                }
            }

            final CassandraTable table = (CassandraTable) mutation.target.getTarget();
            final String ks = table.getKeyspace().getName();
            final String tbl = table.getName();

            buffer.append("UPDATE \"").append(ks).append("\".\"")
            .append(tbl)
            .append("\" SET ");

            // A mutation made only of key columns has nothing to SET and is rejected.
            if (keyCount == colCount) {
                throw this.errors.restrictionException(CassandraError.PRIMARY_KEY_ERROR_CODE);
            }

            // Every non-key column is set to its new value, typed by the ColumnRef.
            for (int i = keyCount; i < colCount; i += 1) {
                if (0 != i - keyCount) {
                    buffer.append(", ");
                }

                buffer.append(((CassandraColumn) mutation.columns[i].getColumn()).qualifiedName)
                .append(" = ");
                this.appendValue(buffer, mutation.columns[i].getType(), newValues[i]);
            }

            buffer.append(" WHERE ");

            // The condition uses the old key values joined by AND. For example, keys id and region
            // give WHERE id = 5 AND region = 'eu'.
            if (0 < keyCount) {
                buffer.append(((CassandraColumn) mutation.columns[0].getColumn()).qualifiedName)
                .append(" = ");
                this.appendValue(buffer, mutation.columns[0].getType(), oldValues[0]);

                for (int i = 1; i < keyCount; i += 1) {
                    buffer.append(" AND ")
                    .append(((CassandraColumn) mutation.columns[i].getColumn()).qualifiedName)
                    .append(" = ");
                    this.appendValue(buffer, mutation.columns[i].getType(), oldValues[i]);
                }
            }

            buffer.append(";");
        }

        if (1 < batchLength) {
            buffer.append(" APPLY BATCH ");
        }
    }

    private final void appendDelete(
            final Mutation mutation,
            final StringBuilder query) {
        final int rowCount = mutation.rows.length;
        Object[] values;
        // One builder is reused for all rows; appendWhereClause clears it on each call.
        final StringBuilder where = new StringBuilder();
        final int keyCount = mutation.keys.length;

        if (1 < rowCount) {
            query.append("BEGIN BATCH ");
        }

        for (int i = 0; i < rowCount; i += 1) {
            values = (Object[]) mutation.rows[i];

            final CassandraTable table = (CassandraTable) mutation.target.getTarget();
            final String ks = table.getKeyspace().getName();
            final String tbl = table.getName();
            query.append("DELETE FROM \"")
            .append(ks)
            .append("\".\"")
            .append(tbl)
            .append('"');
            // Each row's key condition comes from its first keys.length values. The table name
            // here is the table's own name, not parentObjectName.
            this.appendWhereClause(where, mutation, values, keyCount);
            query.append(where);
            query.append(";");
        }

        if (1 < rowCount) {
            query.append(" APPLY BATCH ");
        }

        return;
    }

    /**
     * Emits one set add or remove per row, depending on isAdd. Rows whose set value is null
     * produce no statement. The columns before setIndex are the keys. The batch wrapper depends
     * on the row count even when rows are skipped.
     */
    private final void appendAddToSet(
            final Mutation mutation,
            final StringBuilder buffer,
            final String ks,
            final String colname,
            final int setIndex,
            final boolean isAdd) {
        final ColumnRef[] columns = mutation.columns;
        final int size = mutation.rows.length;
        final StringBuilder where = new StringBuilder();

        if (1 < size) {
            buffer.append("BEGIN BATCH ");
        }

        for (int i = 0; i < size; i += 1) {
            final Object[] rowValues = (Object[]) mutation.rows[i];
            // For example, columns id and tags with row (7, 'red') and isAdd true give UPDATE
            // "ks"."p" SET tags = tags + {'red'} WHERE id = 7; (column text shown as written).
            if (rowValues[setIndex] != null) {
                buffer.append("UPDATE \"")
                .append(ks)
                .append("\".\"")
                .append(((CassandraTable) mutation.target.getTarget()).parentObjectName)
                .append("\" SET ")
                .append(colname)
                .append(" = ")
                .append(colname)
                .append(isAdd ? " + {" : " - {");
                this.appendValue(buffer, columns[setIndex].getType(), rowValues[setIndex]);

                buffer.append('}');
                // Key values are the row's columns 0 to setIndex-1.
                this.appendWhereClause(where, mutation, rowValues, setIndex);
                buffer.append(where).append("; ");
            }
        }

        if (1 < size) {
            buffer.append(" APPLY BATCH ");
        }

        return;
    }

    /**
     * Replaces one set element per row: removes the old value (from oldRows) and adds the new
     * value (from rows). Both statements are always inside one batch. Only the first keys.length -
     * 1 columns are checked for an unchanged key. A row whose value is unchanged adds nothing.
     */
    private final void appendReplaceInSet(
            final Mutation mutation,
            final StringBuilder buffer,
            final String ks,
            final String colName,
            final int setIndex) throws SqlException {
        final ColumnRef[] columnRefs = mutation.columns;
        final int keyCount = mutation.keys.length;
        final int rowCount = mutation.rows.length;
        final StringBuilder where = new StringBuilder();

        // The batch wrapper is written even for a single row, since every row yields two
        // statements.
        buffer.append("BEGIN BATCH ");

        for (int row = 0; row < rowCount; row += 1) {
            final Object[] newValues = ((Object[]) mutation.rows[row]);
            final Object[] oldValues = mutation.oldRows[row];

            // Only the first keys.length - 1 columns are compared, by reference.
            for (int i = 0; i < keyCount - 1; i += 1) {
                if (newValues[i] != oldValues[i]) {
                    throw this.errors.restrictionException(CassandraError.PRIMARY_KEY_ERROR_CODE);
                }
            }

            // The removal and the adding share the batch's timestamp, at which a removal wins, so
            // an unchanged element would be lost.
            if (Objects.equals(newValues[setIndex], oldValues[setIndex])) {
                continue;
            }

            // The condition comes from the new values, which equal the old ones in the checked key
            // columns.
            this.appendWhereClause(where, mutation, newValues, setIndex);
            buffer.append("UPDATE \"")
            .append(ks)
            .append("\".\"")
            .append(((CassandraTable) mutation.target.getTarget()).parentObjectName)
            .append("\" SET ")
            .append(colName)
            .append(" = ")
            .append(colName)
            .append(" - {");
            this.appendValue(buffer, columnRefs[setIndex].getType(), oldValues[setIndex]);

            // remove the old value from the set
            buffer.append('}').append(where);

            // For example, old 'red' and new 'blue' give a removal of {'red'} followed by an
            // addition of {'blue'}, both under the same condition.
            buffer.append("; UPDATE \"")
            .append(ks)
            .append("\".\"")
            .append(((CassandraTable) mutation.target.getTarget()).parentObjectName)
            .append("\" SET ")
            .append(colName)
            .append(" = ")
            .append(colName)
            .append(" + {");
            this.appendValue(buffer, columnRefs[setIndex].getType(), newValues[setIndex]);

            // add the new value to the set
            buffer.append('}').append(where).append("; ");
        }

        buffer.append(" APPLY BATCH ");

        return;
    }

    /**
     * Deletes one list element per row. The element position comes from column elemIndex and the
     * key condition from the columns before keyIndex.
     */
    private final void appendRemoveFromList(
            final Mutation mutation,
            final StringBuilder buffer,
            final String ks,
            final String colName,
            final int keyIndex,
            final int elemIndex) {
        final int size = mutation.rows.length;
        final StringBuilder where = new StringBuilder();

        if (1 < size) {
            buffer.append("BEGIN BATCH ");
        }

        // Rows are visited from last to first, the reverse of appendAddToList.
        for (int i = size - 1; i >= 0; i -= 1) {
            final Object[] rowValues = (Object[]) mutation.rows[i];

            // The position is written with toString inside brackets, not through appendValue. For
            // example, 2 gives DELETE c[2] FROM "ks"."p".
            buffer.append("DELETE ").append(colName)
            .append("[")
            .append(rowValues[elemIndex])
            .append("] FROM \"")
            .append(ks)
            .append("\".\"")
            .append(((CassandraTable) mutation.target.getTarget()).parentObjectName);
            // The condition is built into its own builder; the closing quote of the table name is
            // added before it.
            this.appendWhereClause(where, mutation, rowValues, keyIndex);
            buffer.append("\"").append(where).append("; ");
        }

        if (1 < size) {
            buffer.append(" APPLY BATCH ");
        }

        return;
    }

    /**
     * Appends one value per row to the list. Rows are emitted from first to last.
     */
    private final void appendAddToList(
            final Mutation mutation,
            final StringBuilder buffer,
            final String ks,
            final String colname,
            final int keyIndex,
            @SuppressWarnings("unused") final int elemKeyIndex) {
        final ColumnRef[] columns = mutation.columns;
        final int size = mutation.rows.length;
        final StringBuilder where = new StringBuilder();

        if (1 < size) {
            buffer.append("BEGIN BATCH ");
        }

        for (int i = 0; i < size; i += 1) {
            final Object[] rowValues = (Object[]) mutation.rows[i];

            buffer.append("UPDATE \"")
            .append(ks)
            .append("\".\"")
            .append(((CassandraTable) mutation.target.getTarget()).parentObjectName)
            .append("\" SET ")
            .append(colname)
            .append(" = ")
            .append(colname)
            .append(" + [");

            // The appended value comes from column keyIndex, and the key condition from the
            // columns before it. For example, UPDATE "ks"."p" SET l = l + ['x'] WHERE id = 1;
            this.appendValue(buffer, columns[keyIndex].getType(), rowValues[keyIndex]);
            buffer.append("]");

            this.appendWhereClause(where, mutation, rowValues, keyIndex);
            buffer.append(where).append(";");
        }

        if (1 < size) {
            buffer.append(" APPLY BATCH ");
        }

        return;
    }

    private final void appendReplaceInList(
            final Mutation mutation,
            final StringBuilder buffer,
            final String ks,
            final String colName,
            final int keyIndex,
            final int elemKeyIndex) throws SqlException {
        final ColumnRef[] refs = mutation.columns;
        final int size = mutation.rows.length;
        final StringBuilder where = new StringBuilder();

        // Always batched, since each row yields a delete plus an append.
        buffer.append("BEGIN BATCH ");

        for (int row = 0; row < size; row += 1) {
            final Object[] newValues = ((Object[]) mutation.rows[row]);
            final Object[] oldValues = mutation.oldRows[row];

            // Columns before keyIndex are compared by reference, from the last down.
            for (int i = keyIndex - 1; i >= 0; i -= 1) {
                if (newValues[i] != oldValues[i]) {
                    throw this.errors.restrictionException(CassandraError.PRIMARY_KEY_ERROR_CODE);
                }
            }

            // The old element is deleted by the position held in column elemKeyIndex, written
            // unquoted.
            buffer.append("DELETE ")
            .append(colName)
            .append("[")
            .append(newValues[elemKeyIndex])
            .append("] FROM \"")
            .append(ks)
            .append("\".\"")
            .append(((CassandraTable) mutation.target.getTarget()).parentObjectName)
            .append('"');

            this.appendWhereClause(where, mutation, newValues, keyIndex);

            buffer.append(where);
            // The new value is appended with +, so in CQL it lands at the end of the list, not at
            // the deleted position.
            buffer.append("; UPDATE \"")
            .append(ks)
            .append("\".\"")
            .append(((CassandraTable) mutation.target.getTarget()).parentObjectName)
            .append("\" SET ")
            .append(colName)
            .append(" = ")
            .append(colName)
            .append(" + [");
            this.appendValue(buffer, refs[keyIndex].getType(), newValues[keyIndex]);
            buffer.append(']').append(where).append(";");
        }

        buffer.append(" APPLY BATCH ");
    }

    /**
     * Puts {key : value} into the map for each row, taking the key from column keyIndex and the
     * value from column valueIndex. Columns before keyIndex are the keys.
     */
    private final void appendMapPut(
            final Mutation mutation,
            final StringBuilder buffer,
            final String ks,
            final String colname,
            final int keyIndex,
            final int valueIndex) {
        final ColumnRef[] columns = mutation.columns;
        final int size = mutation.rows.length;
        // Key and value types come from the mutation's ColumnRefs; the table name from
        // parentObjectName.
        final int keyType = columns[keyIndex].getType();
        final int valType = columns[valueIndex].getType();
        final String tname = ((CassandraTable) mutation.target.getTarget()).parentObjectName;

        final StringBuilder where = new StringBuilder();

        if (1 < size) {
            buffer.append("BEGIN BATCH ");
        }

        for (int i = 0; i < size; i += 1) {
            final Object[] rowValues = (Object[]) mutation.rows[i];

            buffer.append("UPDATE \"")
            .append(ks)
            .append("\".\"")
            .append(tname)
            .append("\" SET ")
            .append(colname)
            .append(" = ")
            .append(colname)
            .append(" + {");
            // For example, key 'k' and value 3 give SET m = m + {'k' : 3}. A null key or value is
            // written as null.
            this.appendValue(buffer, keyType, rowValues[keyIndex]);
            buffer.append(" : ");
            this.appendValue(buffer, valType, rowValues[valueIndex]);
            buffer.append('}');

            this.appendWhereClause(where, mutation, rowValues, keyIndex);
            buffer.append(where).append("; ");
        }

        if (1 < size) {
            buffer.append(" APPLY BATCH ");
        }

        return;
    }

    private final void appendMapRemove(
            final Mutation mutation,
            final StringBuilder buffer,
            final String ks,
            final String colname,
            final int keyIndex) {
        final ColumnRef[] columns = mutation.columns;
        final int size = mutation.rows.length;
        final int keyType = columns[keyIndex].getType();
        final String tname = ((CassandraTable) mutation.target.getTarget()).parentObjectName;
        final StringBuilder where = new StringBuilder();

        if (1 < size) {
            buffer.append("BEGIN BATCH ");
        }

        for (int i = 0; i < size; i += 1) {
            final Object[] rowValues = (Object[]) mutation.rows[i];

            // Rows with a null map key write nothing, but the batch wrapper still follows the
            // input row count.
            if (rowValues[keyIndex] != null) {
                buffer.append("DELETE ").append(colname)
                .append("[");
                this.appendValue(buffer, keyType, rowValues[keyIndex]);
                buffer.append("] FROM \"")
                .append(ks)
                .append("\".\"")
                .append(tname);
                this.appendWhereClause(where, mutation, rowValues, keyIndex);
                buffer.append("\"")
                .append(where)
                .append("; ");
            }
        }

        if (1 < size) {
            buffer.append(" APPLY BATCH ");
        }

        return;
    }

    private final void appendMapUpdate(
            final Mutation mutation,
            final StringBuilder buffer,
            final String ks,
            final String columnName,
            final int keyIndex,
            final int valueIndex) throws SqlException {
        final int size = mutation.rows.length;
        final CassandraTable table = (CassandraTable) mutation.target.getTarget();
        // Key and value definitions come from the table's columns at keyIndex and keyIndex + 1,
        // not from the mutation. The value column must follow the key in the table's column order.
        final CassandraColumn key = (CassandraColumn) table.getColumn(keyIndex);
        final CassandraColumn valField = (CassandraColumn) table.getColumn(keyIndex + 1);
        final int valType = valField.getDataType();
        final int keyType = key.getDataType();

        final String tname = table.parentObjectName;

        final StringBuilder where = new StringBuilder();
        int skipped = 0;
        // The map decoder is created on the first server read and reused for later rows.
        CassandraValue decoder = null;

        // Always batched; the wrapper is removed again at the end when every row was skipped.
        buffer.append("BEGIN BATCH ");

        for (int i = 0; i < size; i += 1) {
            final Object[] postValues = (Object[]) mutation.rows[i];
            final Object[] preValues = mutation.oldRows[i];

            // Columns before keyIndex must keep the same object references.
            for (int j = 0; j < keyIndex; j += 1) {
                if (postValues[j] != preValues[j]) {
                    throw this.errors.restrictionException(CassandraError.PRIMARY_KEY_ERROR_CODE);
                }
            }

            // A row whose old map key is null has no entry to change and is skipped.
            if (null == preValues[keyIndex]) {
                skipped += 1;
                continue;
            }

            // The key condition comes from the new values, which match the old ones in the checked
            // key columns.
            this.appendWhereClause(where, mutation, postValues, keyIndex);

            // When the key object is unchanged, only the entry's value is overwritten in place, as
            // in SET m['a'] = 9.
            if (preValues[keyIndex] == postValues[keyIndex]) {
                // With no value column in the mutation, the entry is left as it is.
                if (-1 == valueIndex) {
                    skipped += 1;
                    continue;
                }
                buffer.append("UPDATE  \"")
                .append(ks)
                .append("\".\"")
                .append(tname)
                .append("\" SET ")
                .append(columnName)
                .append("[");
                this.appendValue(buffer, keyType, preValues[keyIndex]);
                buffer.append("] = ");

                this.appendValue(buffer, valType, postValues[valueIndex]);

                buffer.append(where).append(";");
            } else {
                Object entryValue;

                // When the key changed and the mutation carries no value column, the current value
                // is read from the server under the old key.
                if (-1 == valueIndex) {
                    final StringBuilder select = new StringBuilder(100);
                    select.append("SELECT ")
                    .append(columnName)
                    .append(" FROM \"")
                    .append(ks)
                    .append("\".\"")
                    .append(tname)
                    .append('"')
                    .append(where);

                    // The read goes through the session handler. Anything but exactly one row
                    // skips this update, and flush drops the pending result first.
                    final int rows = this.runQuery(select.toString(), this.protocol);

                    if (1 != rows) {
                        // row not found, skip this map update
                        skipped += 1;
                        this.protocol.flush();

                        continue;
                    } else {
                        this.protocol.nextRow();

                        if (null == decoder) {
                            decoder = this.protocol.createMapDecoder(this.channel.charsetConverter, key, valField);
                        }
                        // The value stored under the old key is decoded from the current row, then
                        // the result is flushed before the next statement is built.
                        entryValue = this.protocol.readValue(key, decoder, preValues[keyIndex]);
                        this.protocol.flush();
                    }
                } else {
                    entryValue = postValues[valueIndex];
                }

                // A key change is a delete of the old entry plus a put under the new key. For
                // example, 'a' to 'b' with value 9 gives DELETE m['a'] and SET m = m + {'b' : 9}.
                buffer.append("DELETE ").append(columnName)
                .append("[");
                this.appendValue(buffer, keyType, preValues[keyIndex]);
                buffer.append("] FROM \"")
                .append(ks)
                .append("\".\"")
                .append(tname)
                .append('"')
                .append(where)
                .append("; ");

                buffer.append("UPDATE \"")
                .append(ks)
                .append("\".\"")
                .append(tname)
                .append("\" SET ")
                .append(columnName)
                .append(" = ")
                .append(columnName)
                .append(" + {");
                this.appendValue(buffer, keyType, postValues[keyIndex]);
                buffer.append(" : ");
                this.appendValue(buffer, valType, entryValue);
                buffer.append('}');

                buffer.append(where).append("; ");
            }
        }

        // When every row was skipped the whole buffer is cleared, so executeBatch sees an empty
        // text and sends nothing.
        if (skipped == size) {
            buffer.setLength(0); // no-op batch, swallow it
        } else {
            buffer.append(" APPLY BATCH ");
        }

        return;
    }

    @Override
    public boolean isFilterSupported(
            @SuppressWarnings("unused") final QueryNode queryNode,
            @SuppressWarnings("unused") final QueryFilter filter) {
        // Reports every filter as unsupported, whatever the node or filter.
        return false;
    }

    @Override
    public long estimateRowCount(@SuppressWarnings("unused") final MetadataSource metadata) {
        // Gives -1 for any metadata source.
        return -1;
    }

    @Override
    public long getStartTime() {
        return 0;
    }

    @Override
    public void setStartTime(final long t) {
        return;
    }

    @Override
    public int getRetryCount() {
        return 0;
    }

    @Override
    public void setRetries(final int count) {
        return;
    }

    @Override
    public int getPageSize() {
        return 0;
    }

    @Override
    public void setPageSize(final int size) {
        return;
    }

    @Override
    public int getMaxWait() {
        return 0;
    }

    @Override
    public void setMaxWait(final int waitTime) {
        return;
    }

    @Override
    public void setLimit(final QueryNode listNode, int skip, int take) {
        // A limit object is created and attached to the node when it has none.
        QueryInfo info = (QueryInfo) listNode.getLimitInfo();

        if (null == info) {
            info = new QueryInfo();
            listNode.setLimitInfo(info);
        }
        // A skip of 0 and a take of Integer.MAX_VALUE are both stored as -1. For example, (0,
        // MAX_VALUE) becomes (-1, -1) and (10, 5) stays (10, 5).
        if (skip == 0) {
            skip = -1;
        }
        if (take == Integer.MAX_VALUE) {
            take = -1;
        }
        info.setRange(skip, take);
    }

    @Override
    public void executeRaw(final String prepared) {
        // Sends the text as an update through a new configured handler on the current channel;
        // runUpdate checks that the session is open.
        this.runUpdate(prepared, CassandraProtocol.create(this.channel, this.getConfig()));
    }

    /**
     * Update rows that contain tuple or UDT columns: the current column values are read first
     * so that each tuple and UDT can be written back as a whole.
     */
    private final void appendConditionalUpdate(final Mutation mutation, final StringBuilder buffer) throws SqlException {
        final ColumnRef[] columns = mutation.columns;
        final int colCount = columns.length;
        final int keyCount = mutation.keys.length;
        final int batchLength = mutation.rows.length;
        final CassandraTable table = (CassandraTable) mutation.target.getTarget();
        String ks = table.getKeyspace().getName();
        final String tbl = table.getName();

        final ColumnMetadata[] columnDefs = table.getColumns();
        final int colDefCount = columnDefs.length;
        ArrayList<String> tupleColumnNames = null;
        ArrayList<String> tupleAssignments = null;
        ArrayList<String> udtColumnNames = null;
        ArrayList<String> udtAssignments = null;

        // Collect all tuple columns and udt columns
        for (int i = keyCount; i < colCount; i += 1) {
            // Only non-key columns are scanned; each tuple or UDT native name is listed once, in
            // first-seen order.
            final CassandraColumn col = (CassandraColumn) columns[i].getColumn();

            if (col.tupleIndex > 0) {
                if (tupleColumnNames == null) {
                    tupleColumnNames = new ArrayList<>();
                    tupleAssignments = new ArrayList<>();
                }

                if (!tupleColumnNames.contains(col.nativeName)) {
                    tupleColumnNames.add(col.nativeName);
                }
            }

            if (col.udtElement != null) {
                if (udtColumnNames == null) {
                    udtColumnNames = new ArrayList<>();
                    udtAssignments = new ArrayList<>();
                }

                if (!udtColumnNames.contains(col.nativeName)) {
                    udtColumnNames.add(col.nativeName);
                }
            }
        }

        // One SELECT, built once, fetches the stored values of every affected tuple and UDT for
        // each row.
        final StringBuilder select = new StringBuilder(100);
        select.append("SELECT ");
        boolean isFirst = true;
        final int tupleCount = (null == tupleColumnNames)
                ? 0
                : tupleColumnNames.size();

        for (int i = 0; i < tupleCount; i += 1) {
            if (!isFirst) {
                select.append(", ");
            }
            isFirst = false;
            // A tuple is fetched as its whole column by quoted native name.
            select.append('"').append(tupleColumnNames.get(i)).append('"');
        }

        final int udtCount = (null == udtColumnNames)
                ? 0
                : udtColumnNames.size();

        for (int i = 0; i < udtCount; i += 1) {
            final String current = udtColumnNames.get(i);

            // For a UDT, every table column sharing its native name is selected by qualified name.
            for (int j = 0; j < colDefCount; j += 1) {
                final CassandraColumn col = (CassandraColumn) columnDefs[j];
                if (col.nativeName.equals(current)) {
                    if (!isFirst) {
                        select.append(", ");
                    }

                    isFirst = false;
                    select.append(col.qualifiedName);
                }
            }
        }

        select.append(" FROM \"")
        .append(ks)
        .append("\".\"")
        .append(tbl)
        .append('"');

        if (1 < batchLength) {
            buffer.append("BEGIN BATCH ");
        }

        // Both builders are reused for every row; where is cleared by appendWhereClause and update
        // is cleared before each use.
        final StringBuilder where = new StringBuilder(50);
        final StringBuilder update = new StringBuilder(100);

        // Each row sends its SELECT first, then adds at most one UPDATE to the buffer.
        for (int row = 0; row < batchLength; row += 1) {
            final Object[] newValues = ((Object[]) mutation.rows[row]);
            final Object[] oldValues = mutation.oldRows[row];

            if (udtAssignments != null) {
                // reset the udt values of the previous row
                udtAssignments.clear();
            }

            if (tupleAssignments != null) {
                // reset the tuple values of the previous row
                tupleAssignments.clear();
            }

            // starts with key protection
            for (int i = 0; i < keyCount; i += 1) {
                // Key values must be the same objects in the new and old rows.
                if (newValues[i] != oldValues[i]) {
                    throw this.errors.restrictionException(CassandraError.PRIMARY_KEY_ERROR_CODE);
                }
            }

            // `oldValues` comes from oldRows and identifies the row. `newValues` comes from rows and
            // holds the new values written by the UPDATE.
            this.appendWhereClause(where, mutation, oldValues, keyCount);

            // The current stored values of this row are fetched; the accessors below read them
            // from the protocol's serializer.
            final int rowCount = this.protocol.executeQuery(select.toString() + where.toString());

            if (tupleCount > 0) {
                // rebuild each tuple column from its elements
                final StringBuilder elements = new StringBuilder(50);

                for (int i = 0; i < tupleCount; i += 1) {
                    final String qColumnName = tupleColumnNames.get(i);
                    elements.setLength(0);
                    elements.append('"').append(qColumnName).append("\" = (");
                    boolean firstElement = true;

                    // Build element assignment -> column_name = (elem1, elem2, ..)
                    for (int j = 0; j < colDefCount; j += 1) {
                        final CassandraColumn col = (CassandraColumn) columnDefs[j];
                        if (col.nativeName.equals(qColumnName)) {
                            if (!firstElement) {
                                elements.append(", ");
                            }

                            // Each element is read from the server row. The mutation's new value
                            // replaces it when that column is in the mutation, found by identity.
                            // For example, changing element b of (a, b, c) writes (stored a, new
                            // b, stored c).
                            final Object serverValue = col.accessor.readValueAt(
                                    this.protocol.serializer,
                                    col.tupleIndex,
                                    firstElement);
                            int found = -1;

                            for (int k = 0; k < colCount; k += 1) {
                                if ((CassandraColumn) columns[k].getColumn() == col) {
                                    found = k;
                                    break;
                                }
                            }

                            this.appendValue(elements, col.getDataType(), found == -1
                                    ? serverValue
                                    : newValues[found]);

                            firstElement = false;
                        }
                    }

                    elements.append(')');
                    // The lists were cleared at the start of the row, so index i matches
                    // tupleColumnNames.
                    tupleAssignments.add(i, elements.toString());
                }
            }

            if (udtCount > 0) {
                // rebuild each udt column from its fields
                final StringBuilder elements = new StringBuilder(50);

                for (int i = 0; i < udtCount; i += 1) {
                    final String qColumnName = udtColumnNames.get(i);
                    elements.setLength(0);
                    elements.append('"').append(qColumnName).append("\" = {");
                    boolean first = true;

                    // Build field assignment -> column_name = {"field1": value1, ..}
                    for (int j = 0; j < colDefCount; j += 1) {
                        final CassandraColumn col = (CassandraColumn) columnDefs[j];
                        if (col.nativeName.equals(qColumnName)) {
                            if (!first) {
                                elements.append(", ");
                            }

                            // UDT fields follow the same rule: the stored value unless the
                            // mutation supplies one. Each is written as "field": value.
                            final Object serverValue = col.accessor.readValue(this.protocol.serializer);
                            int found = -1;

                            for (int k = 0; k < colCount; k += 1) {
                                if ((CassandraColumn) columns[k].getColumn() == col) {
                                    found = k;
                                    break;
                                }
                            }

                            elements.append('"').append(col.udtElement).append("\": ");
                            this.appendValue(elements, col.getDataType(), found == -1
                                    ? serverValue
                                    : newValues[found]);

                            first = false;
                        }
                    }

                    elements.append('}');
                    udtAssignments.add(i, elements.toString());
                }
            }

            // The SELECT result is flushed after all values are read, before the handler is used
            // again.
            this.protocol.flush();

            // An UPDATE is written only when exactly one stored row was found; otherwise this row
            // adds nothing.
            if (rowCount == 1) {
                update.setLength(0);
                update.append("UPDATE \"").append(ks)
                .append("\".\"")
                .append(tbl)
                .append("\" SET ");

                boolean set = false;

                // plain columns first, then the rebuilt tuple and udt values
                for (int i = keyCount; i < colCount; i += 1) {
                    // Plain non-key columns come first, then the rebuilt tuples and UDTs, all
                    // comma-separated.
                    final CassandraColumn col = (CassandraColumn) columns[i].getColumn();
                    if (col.tupleIndex > 0 || col.udtElement != null) {
                        continue;
                    }

                    if (set) {
                        update.append(", ");
                    }

                    set = true;

                    update.append(col.qualifiedName)
                    .append(" = ");

                    this.appendValue(update, col.getDataType(), newValues[i]);
                }

                for (int i = 0; i < tupleCount; i += 1) {
                    if (set) {
                        update.append(", ");
                    }

                    set = true;

                    update.append(tupleAssignments.get(i));
                }

                for (int i = 0; i < udtCount; i += 1) {
                    if (set) {
                        update.append(", ");
                    }

                    set = true;

                    update.append(udtAssignments.get(i));
                }

                // The rebuilt row is written under the condition built from the old key values.
                buffer.append(update).append(where).append("; ");
            }
        }

        // The batch wrapper depends only on the input row count.
        if (1 < batchLength) {
            buffer.append(" APPLY BATCH ");
        }

        return;
    }

    /**
     * Resets where and fills it with " WHERE " and a condition over the first keyCount key
     * definitions. Position j of the mutation columns and values is paired with key definition j.
     */
    private final void appendWhereClause(
            final StringBuilder where,
            final Mutation mutation,
            final Object[] values,
            final int keyCount) throws SqlException {
        final ColumnRef[] columns = mutation.columns;
        // Key definitions come from the target's columns, or from the first base reference's table
        // when the source table has a base table.
        ColumnMetadata[] keys = mutation.target
                .getTarget()
                .getColumns();

        boolean isFirst = true;
        String udtColumn = null;

        CassandraTable table = (CassandraTable) columns[0]
                .getSource()
                .getTarget();

        if (table.getBaseTable() != null) {
            keys = table
                    .getBaseReference(0)
                    .getTable()
                    .getColumns();
        }

        where.setLength(0);
        where.append(" WHERE ");

        // Plain keys are joined as name = value with AND. Tuple and UDT parts are grouped into one
        // literal per column.
        for (int j = 0; j < keyCount; j += 1) {
            final CassandraColumn col = (CassandraColumn) keys[j];
            final int idx = col.tupleIndex;

            // Tuple elements open "col" = ( at index 1 and are comma-joined. The element whose
            // index equals the field count closes it. For example, a 2-tuple key gives "pos" = (1,
            // 2).
            if (idx > 0) {
                if (idx == 1) {
                    if (!isFirst) {
                        where.append(" AND ");
                    }
                    where.append('"').append(col.nativeName).append("\" = (");
                } else {
                    where.append(", ");
                }

                this.appendValue(where, columns[j].getType(), values[j]);
                if (idx == col.numFieldsInTuple) {
                    where.append(')');
                }
            } else if (col.udtElement != null) {
                // Consecutive UDT fields with the same native name share one {"f": v, ...}
                // literal. It closes at the last key or when the next key has another native name.
                if (udtColumn == null) {
                    udtColumn = col.nativeName;
                    if (!isFirst) {
                        where.append(" AND ");
                    }

                    where.append(col.parentQualifiedName)
                    .append(" = {\"")
                    .append(col.udtElement)
                    .append("\": ");
                    this.appendValue(where, columns[j].getType(), values[j]);
                } else {
                    where.append(", \"")
                    .append(col.udtElement)
                    .append("\": ");

                    this.appendValue(where, columns[j].getType(), values[j]);
                }

                if (j == keyCount - 1 || !((CassandraColumn) keys[j + 1]).nativeName.equals(udtColumn)) {
                    where.append('}');
                    udtColumn = null;
                }
            } else {
                if (!isFirst) {
                    where.append(" AND ");
                }

                where.append(col.qualifiedName)
                .append(" = ");
                this.appendValue(where, columns[j].getType(), values[j]);
            }

            isFirst = false;
        }

        return;
    }

    @Override
    public void rejectReadOnly(final String op) {
        // Returns normally for every operation except SELECT and LIST, compared without case.
        if (!op.equalsIgnoreCase("SELECT") && !op.equalsIgnoreCase("LIST")) {
            return;
        }

        // SELECT and LIST raise driver error 9555 carrying the upper-cased operation name.
        throw DriverErrors.create(9555, op.toUpperCase());
    }
}
