package dratalix.cassandracloud.adapter.cassandra.binary2;

import dratalix.cassandracloud.adapter.cassandra.AbstractValueHandler;
import dratalix.cassandracloud.adapter.cassandra.CassandraColumn;
import dratalix.cassandracloud.adapter.cassandra.CassandraProtocol;
import dratalix.cassandracloud.adapter.cassandra.CassandraValue;
import dratalix.cassandracloud.adapter.cassandra.CassandraConnectionProperties;
import dratalix.cassandracloud.adapter.cassandra.network.Connection;
import dratalix.cassandracloud.adapter.cassandra.network.InputBuffer;
import dratalix.cassandracloud.sql.CassandraSQLException;
import dratalix.cassandrautil.CassandraUtilException;
import dratalix.cassandrautil.CharsetConverter;

/**
 * Session for the binary protocol. executeQuery and executeUpdate send a query, readResult records
 * how many rows the reply holds, and readRow then hands the rows out one per call.
 */
public class BinaryProtocolSession extends CassandraProtocol {

  /**
   * Both are reset by every readResult. readRow stops once rowIndex reaches rowCount, and nextRow also
   * advances rowIndex.
   */
  int      rowCount, rowIndex;
  boolean  exhausted;
  public int streamId = 0;
  private int authType;
  static final boolean tracingEnabled = true;
  static final boolean tracingDisabled = false;

  String queryText;
  byte[] pagingState = null;

  public BinaryProtocolSession (Connection connection, CassandraConnectionProperties options) {
    super(connection, options);
  }

  /**
   * The mask keeps ids in 0..127. Starting from 0 the ids run 1, 2, ... 127, then 128 & 127 = 0,
   * then 1 again. readResult and the auth steps read the reply under the id stored here.
   */
  protected int nextStreamId () {
    return streamId = 127 & ++streamId;
  }

  public InputBuffer getConnection () {
    return super.connection.getInputBuffer();
  }

  @Override public int getAuthType () {
    return authType;
  }

  /**
   * Fills every slot of buffer from the serializer as one row. Returns -1 once all rows of the
   * last result are used, and otherwise the slot count.
   */
  @Override public int readRow (String[] buffer) throws CassandraSQLException {
    int         total    = buffer.length;
    if (rowCount == rowIndex) return -1;
    for (int i = 0; i < total; i++) buffer[i] = super.serializer.readStringValue();
    rowIndex++;
    return total;
  }

  /**
   * Moves past the current row without reading any of its values.
   */
  @Override public void nextRow () throws CassandraSQLException {
    rowIndex++;
  }

  /**
   * Stops the serializer at most once per result. readResult clears exhausted whenever a new row
   * result arrives.
   */
  @Override public void flush () throws CassandraSQLException {
    if (exhausted) return;
    super.serializer.skipFrame();
    exhausted = true;
  }

  /**
   * Uses the write consistency with no paging state and a zero page size.
   */
  @Override public int executeUpdate (String cql) throws CassandraSQLException {
    super.codec.writeQuery(cql, super.writeConsistency, nextStreamId(), null, 0);
    activate();
    return readResult();
  }

  /**
   * Keeps the text so fetchNextPage can resend the same query with the bytes kept from the reply.
   */
  @Override public int executeQuery (String cql) throws CassandraSQLException {
    queryText = cql;
    super.codec.writeQuery(cql, super.readConsistency, nextStreamId(), null, super.batchSize);
    activate();
    return readResult();
  }

  /**
   * Returns 0 when the last reply carried no bytes to resend. Otherwise it reissues the stored
   * query with them and reads the next result.
   */
  @Override public int fetchNextPage () throws CassandraSQLException {
    if (pagingState == null) {
      return 0;
    }
    super.codec.writeQuery(queryText, super.readConsistency, nextStreamId(), pagingState, super.batchSize);
    activate();
    return readResult();
  }

  /**
   * Returns the row count for a row result and 1 for every other result kind.
   */
  public int readResult () throws CassandraSQLException {
    int result = 1;
    InputBuffer  connection = super.serializer.connection;
    // Cleared first, so any result other than rows leaves readRow returning -1 at once.
    rowCount = rowIndex = 0;
    // Any frame other than 8 is handed to serializer.throwProtocolError().
    if (super.serializer.readFrame(streamId) != 8) super.serializer.throwProtocolError();
    // result kind
    switch (connection.readInt()) {
      case 1:
      case 4:
        break;
      case 2:
        int meta = connection.readInt();
        // Flag 2 means a byte block follows the column count. Without flag 4 the serializer's
        // throwProtocolError() is called.
        boolean hasPagingState = (meta & 2) != 0;
        if ((meta & 4) == 0) super.serializer.throwProtocolError();
        connection.readInt(); // column count
        if (hasPagingState) {
          int pagingStateLength = connection.readInt();
          if (pagingStateLength < 0) super.serializer.throwProtocolError();
          // The array is reused when the length matches. When flag 2 is absent it is cleared, so
          // fetchNextPage then returns 0.
          if (pagingState == null || pagingState.length != pagingStateLength) pagingState = new byte[pagingStateLength];
          connection.readBytes(pagingState, 0, pagingStateLength);
        } else {
          pagingState = null;
        }
        // A new row result also re-arms flush.
        result = rowCount = connection.readInt();
        exhausted = false;
        break;
      case 3:
        connection.readShortString();
        break;
      case 5:
        super.serializer.skipFrame();
        break;
      default:
        super.serializer.throwProtocolError();
        break;
    }
    return result;
  }

  /**
   * Sends the startup frame and sets authType for getAuthType: 0 for none, 1 for a password
   * authenticator, 2 for Kerberos, -1 for any other class name.
   */
  @Override public int startup () {
    super.codec.writeStartup(nextStreamId());
    activate();
    int rc      = super.serializer.readFrame(streamId);
    authType = -1;
    // 2: server is ready without authentication; otherwise it names its authenticator class
    if (rc == 2) {
      authType = 0;
    } else {
      InputBuffer conn = super.serializer.connection;
      String authClass = conn.readShortString();
      // A missing class name is treated as needing no authentication.
      if (authClass == null) {
        authType = 0;
      } else if (authClass.endsWith("PasswordAuthenticator")) {
        authType = 1;
      } else if (authClass.endsWith("KerberosAuthenticator")) {
        authType = 2;
      }
    }
    return rc;
  }

  // Runs the authentication exchange: 0 = none, 1 = user name and password, 2 = Kerberos.
  @Override public void authenticate (int authenticationType, CassandraConnectionProperties options) {
    switch (authenticationType) {
      case 0:
        return;
      case 1:
        String userName = options.getUserId();
        String password = options.getPassword();
        super.codec.writeCredentials(userName, password, nextStreamId());
        activate();
        try {
          if (super.serializer.readFrame(streamId) != 16) super.serializer.throwProtocolError();
        }
        catch (Exception e){
          String message;
          // When the user name or password is blank, the caller gets a fixed hint in place of the
          // server's message.
          if (userName==null || userName.length()==0 ||
              password==null || password.length()==0) {
            message = "Connection attempt failed. Please verify your login credentials. ";
          } else {
            message = e.getMessage();
          }
          throw super.connection.errors.connectionError(message);
        }
        // Reached only when the reply frame is 16 or throwProtocolError() returns without throwing.
        super.serializer.skipFrame();
        break;
      case 2:
        try {
          String servicePrincipalName = options.getServicePrincipalName();
          if (null == servicePrincipalName || 0 == servicePrincipalName.length()) {
            // With no principal configured it falls back to "cassandra/" plus the server name,
            // e.g. "cassandra/db1".
            servicePrincipalName = "cassandra/" + options.getServerName();
          }
          String loginConfigName  = options.getLoginConfigName();
          super.codec.writeSaslStart(servicePrincipalName, loginConfigName, nextStreamId());
          activate();
          int rc = super.serializer.readFrame(streamId);
          InputBuffer conn = super.serializer.connection;
          // answer each server challenge until the exchange completes
          while (rc != 16) {
            int tokenLength = conn.readInt();
            // The token length comes before the token. A negative length is handed to
            // throwProtocolError() before the buffer is allocated.
            if (tokenLength < 0) super.serializer.throwProtocolError();
            byte[] buf      = new byte[tokenLength];
            conn.readBytes(buf, 0, tokenLength);
            super.codec.writeSaslResponse(buf, nextStreamId());
            activate();
            rc = super.serializer.readFrame(streamId);
          }
          super.serializer.skipFrame();
        }
        catch (CassandraUtilException e) {
          throw super.connection.errors.connectionError(e.getMessage());
        }
        break;
      default:
        throw super.connection.errors.connectionError("Server requires an unsupported authenticator: "+authenticationType);
    }
  }

  /**
   * Returns three strings from the first row. All three stay null when the query yields no rows.
   */
  @Override public String [] queryVersions () throws CassandraSQLException {
    int col = executeQuery("select release_version, cql_version, thrift_version from system.local");
    String [] row = new String[3];
    if (col > 0) {
      row[0] = super.serializer.readStringValue();
      row[1] = super.serializer.readStringValue();
      row[2] = super.serializer.readStringValue();
    }
    // Runs even when no row was read, so the serializer is stopped either way.
    flush();
    return row;
  }

  @Override public Object readValue (CassandraColumn column, CassandraValue value, Object context) throws CassandraSQLException {
    value.readElements(super.connection.getInputBuffer(), column, true);
    return value.lookup(context);
  }

  @Override public AbstractValueHandler createTextHandler () {
    return new TextCodec(new ShortLengthReader());
  }

  @Override public AbstractValueHandler createIntHandler () {
    return new IntegerCodec(new ShortLengthReader());
  }

  @Override public CassandraValue createSetDecoder (CharsetConverter charsetConverter, CassandraColumn column) {
    return new SetReader(charsetConverter, column);
  }

  @Override public CassandraValue createListDecoder (CharsetConverter charsetConverter, CassandraColumn primary, boolean isList) {
    return new ListReader(charsetConverter, primary, isList);
  }

  @Override public CassandraValue createMapDecoder (CharsetConverter charsetConverter, CassandraColumn primary, CassandraColumn secondary) {
    return new MapReader(charsetConverter, primary, secondary);
  }

}
