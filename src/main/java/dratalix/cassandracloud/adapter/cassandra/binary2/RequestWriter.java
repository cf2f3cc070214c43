/*
 * Builds request frames in the connection's output buffer, marked with protocol version 2. Each
 * request writer starts with writeHeader, which writes an 8-byte header with a zero length
 * placeholder, and then appends its body. flush fills in the real body length through
 * fixBodyLength before sending, so every request must end with flush. writeSaslStart creates and
 * keeps the SASL client that writeSaslResponse later uses, so a start must come before any
 * response. When either step fails, the client is disposed, cleared and reported as a connection
 * error.
 */
package dratalix.cassandracloud.adapter.cassandra.binary2;

import java.nio.charset.Charset;

import dratalix.cassandracloud.adapter.cassandra.MessageWriter;
import dratalix.cassandracloud.adapter.cassandra.network.Connection;
import dratalix.cassandrautil.AuthClient;
import dratalix.cassandrautil.AuthClientFactory;
import dratalix.cassandrautil.AuthException;

public class RequestWriter extends MessageWriter {

  protected byte protocolVersion;

  private static final int HEADER_LENGTH = 8;
  /**
   * Query flag bit set when a page size follows the flags byte.
   */
  private static final int PAGE_SIZE_FLAG = 0x04;
  AuthClient saslClient = null;

  public RequestWriter(Connection connection) {
    super(connection);
    this.protocolVersion = 2;
  }

  /**
   * Header layout: version, a zero flags byte, the stream id cut to seven bits (200 becomes 72),
   * the opcode, then a four-byte length that fixBodyLength overwrites at position 4.
   */
  protected void writeHeader(byte opcode, int streamId) {
    super.connection.clearAndReserve(0);
    super.connection.writeByte(this.protocolVersion);
    super.connection.writeByte((byte) 0);
    super.connection.writeByte((byte) (streamId & 0x7F));
    super.connection.writeByte(opcode);
    super.connection.writeInt(0);
  }

  @Override
  public void writeCredentials(String userName, String password, int streamId) {

    // Credentials use opcode 15, the same opcode as the SASL writers.
    super.connection.clearAndReserve(0x4000);

    writeHeader((byte) 15, streamId);

    byte[] userNameBytes = userName.getBytes(Charset.forName("UTF-8"));
    byte[] passwordBytes = password.getBytes(Charset.forName("UTF-8"));

    // Body is NUL, user name, NUL, password, as in SASL PLAIN. Example: "ab" and "cd" give 6
    // bytes: 0, a, b, 0, c, d.
    byte[] buf = new byte[userNameBytes.length + passwordBytes.length + 2];

    buf[0] = 0;
    System.arraycopy(userNameBytes, 0, buf, 1, userNameBytes.length);
    buf[userNameBytes.length + 1] = 0;
    System.arraycopy(passwordBytes, 0, buf, (userNameBytes.length + 2), passwordBytes.length);

    super.connection.writeBytes(buf);
  }

  @Override
  public void writeSaslStart(String servicePrincipalName, String loginConfigName, int streamId) throws AuthException {
    byte[] response = null;
    try {
      saslClient = AuthClientFactory.createClient(servicePrincipalName, loginConfigName);
      saslClient.start();
      // The first response is produced from a null challenge; it becomes the body of the frame
      // below.
      response = saslClient.evaluateChallenge(null);
      // The authorization id is built as user name, "@", then realm.
      String authorizationId = saslClient.getUserName() + "@" + saslClient.getRealm();
      saslClient.setAuthorizationId(authorizationId);
    } catch (AuthException e) {
      if (null != saslClient) {
        try {
          saslClient.dispose();
        } catch (AuthException e1) {
        }
      }
      saslClient = null;
      // Any failure is reported as a connection error built from the failure's message.
      throw this.connection.connection.errors.connectionError(e.getMessage());
    }

    super.connection.clearAndReserve(0x4000);

    writeHeader((byte) 15, streamId);

    super.connection.writeBytes(response);
  }

  @Override
  public void writeSaslResponse(byte[] token, int streamId) throws AuthException {
    byte[] response = null;
    try {
      // Needs the saslClient created by writeSaslStart.
      response = saslClient.processToken(token, token.length, 0x7);
    } catch (AuthException e) {
      if (null != saslClient) {
        try {
          saslClient.dispose();
        } catch (AuthException e1) {
        }
      }
      saslClient = null;
      throw this.connection.connection.errors.connectionError(e.getMessage());
    }

    super.connection.clearAndReserve(0x4000);

    writeHeader((byte) 15, streamId);

    super.connection.writeBytes(response);
  }

  @Override
  public void writeStartup(int streamId) {
    writeHeader((byte) 1, streamId);

    // STARTUP carries a single option pair announcing the CQL version.
    String[][] options = new String[][]{
      {"CQL_VERSION", "3.0.0"}
    };

    super.connection.writeStringPairs(options, (short) options.length);
  }

  @Override
  public void writeQuery(String cql, short consistency, int streamId, byte[] pagingState, int pageSize) {
    writeHeader((byte) 7, streamId);
    super.connection.writeString(cql);
    // the writers below do not grow the buffer: room for the consistency, flags, page size and
    // paging state length after a query that filled it
    super.connection.grow(super.connection.getPos() + 11);
    super.connection.writeShort(consistency);

    // Flag 2 is always set, 8 marks a paging state and 4 marks a page size; a page size of 100
    // together with a paging state gives 14.
    byte flags = 2;
    if (pagingState != null) {
      flags = (byte) (flags | 8);
    }

    if (pageSize != 0) {
      flags = (byte) (flags | PAGE_SIZE_FLAG);
    }

    super.connection.writeByte(flags);

    // Fields follow the order of their flag bits: the page size first, then the paging state.
    if (pageSize != 0)
      super.connection.writeInt(pageSize);

    if (pagingState != null)
      super.connection.writeBytes(pagingState);
  }

  /**
   * Writes the body length, the current position minus the 8-byte header, into bytes 4 to 7, then
   * moves back to the end. Example: position 50 gives 42; a header-only frame gives 0.
   */
  public void fixBodyLength() {

    int endOffset = super.connection.getPos();
    int bodyLength = endOffset - 8;
    if (bodyLength < 0) {
      bodyLength = 0;
    }
    super.connection.setPos(4);
    super.connection.writeInt(bodyLength);
    super.connection.setPos(endOffset);
  }

  @Override
  public void flush() {
    // The length has to be filled in before the buffer is sent, because writeHeader only left a
    // zero there.
    fixBodyLength();
    super.connection.flush();
  }

}
