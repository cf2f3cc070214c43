/*
 * Reads response frames from the connection input. readFrame checks the 8-byte header (version,
 * zero flags, stream id, opcode, body length) and records frameEnd, which skipFrame uses to seek
 * past any unread part of the body. An error frame, opcode 0, has its body decoded into a message
 * before the rest of the frame is skipped and the exception raised. detach copies whatever is left
 * of the current frame into a private ChunkedInput, so the decoder can keep reading after the
 * connection's input is released.
 */
package dratalix.cassandracloud.adapter.cassandra.binary2;

import dratalix.cassandracloud.adapter.cassandra.CassandraError;
import dratalix.cassandracloud.adapter.cassandra.ProtocolVersionException;
import dratalix.cassandracloud.adapter.cassandra.Session;
import dratalix.cassandracloud.adapter.cassandra.network.ChunkedInput;
import dratalix.cassandracloud.adapter.cassandra.network.Connection;
import dratalix.cassandracloud.adapter.cassandra.network.SocketInput;
import dratalix.cassandracloud.sql.DriverException;

public class ResultDecoder extends Session {

  protected byte expectedVersion;
  public static String REVISION = "$Revision: #10 $";
  /**
   * Absolute end of the current frame, header included; 0 means there is nothing left to skip.
   */
  protected int frameEnd = 0;
  protected int[] intScratch = new int[2];
  protected long[] longScratch = new long[2];
  ChunkedInput bufferCopy = null;

  public ResultDecoder(Connection connection) {
    super(connection);
    // -126 is the signed byte 0x82; readByte returns a signed byte, so the comparison must use the
    // signed form.
    expectedVersion = -126;
  }

  @Override
  public int readFrame(int extStreamId) throws DriverException {

    byte version = super.connection.readByte();
    if (version != this.expectedVersion) {
      throw new ProtocolVersionException(this.expectedVersion, version);
    }

    byte flags = super.connection.readByte();
    // Any set flag bit is rejected as a protocol error.
    if (flags != 0) {
      throwProtocolError();
    }

    byte streamId = super.connection.readByte();

    byte opcode = super.connection.readByte();

    int length = super.connection.readInt();
    // Example: a body length of 100 gives frameEnd 108.
    frameEnd = length + 8;

    int code = opcode;

    // Error frames are handled before the stream id check, so a server error is reported even when
    // the stream ids differ.
    if (code == 0) {
      throwServerError();
    }

    // A response must carry the same stream id as its request; otherwise the frame is skipped and
    // a protocol error is raised.
    if (extStreamId != streamId)
      throwProtocolError();

    return code;
  }

  /**
   * After the error code and message, codes 4096 and 9216 have extra fields that are read and
   * dropped, while 4352 and 4608 add details to the message. Example for 4608 with consistency 1,
   * 0 acknowledged, 1 required and no data: the message gains "Consistency Level: 1, Acknowledging
   * Nodes: 0, Required Nodes: 1, Data Present: false".
   */
  protected void throwServerError() throws DriverException {

    int code = super.connection.readInt();
    String message = super.connection.readShortString();

    if (code == 4096) {
      // skip consistency level, acknowledging nodes and required nodes
      super.connection.readShort();
      super.connection.readInt();
      super.connection.readInt();
    } else if (code == 4352) {
      short consistency = super.connection.readShort();
      int acknowledged = super.connection.readInt();
      int required = super.connection.readInt();
      String writeType = super.connection.readShortString();

      message = message + " - Timeout exception during a write request. Consistency Level: " + consistency + ", Acknowledging Nodes: " + acknowledged + ", Required Nodes: " + required + ", Write Type: " + writeType;
    } else if (code == 4608) {
      short consistency = super.connection.readShort();
      int acknowledged = super.connection.readInt();
      int required = super.connection.readInt();
      byte dataPresent = super.connection.readByte();

      message = message + " - Timeout exception during a read request. Consistency Level: " + consistency + ", Acknowledging Nodes: " + acknowledged + ", Required Nodes: " + required + ", Data Present: " + (dataPresent != 0);
    } else if (code == 9216) {
      // skip the two strings that follow
      super.connection.readShortString();
      super.connection.readShortString();
    }

    // Skipping before the exception is raised leaves the input at the start of the next frame.
    skipFrame();
    CassandraError.throwServerException(code, message);
  }

  @Override
  public void throwProtocolError() throws DriverException {
    // Skipping first keeps the input aligned with frame boundaries after the error.
    skipFrame();
    throw CassandraError.protocolError();
  }

  @Override
  public String readStringValue() {
    // A negative length marks a null string; zero reads an empty one.
    int length = super.connection.readInt();
    if (length < 0) {
      return null;
    }
    return super.connection.readString(length);
  }

  @Override
  public void skipFrame() throws DriverException {
    // Clearing frameEnd makes a second call a no-op, so callers may skip more than once.
    if (frameEnd != 0) {
      super.connection.seek(frameEnd);
      frameEnd = 0;
    }
  }

  @Override
  public void detach() throws DriverException {
    // available is the number of unread bytes already buffered; remaining is the number of bytes
    // of this frame not yet read from the socket.
    int available = (super.connection.limit - super.connection.pos);
    int remaining = frameEnd - super.connection.totalRead;

    Connection connection = super.connection.connection;

    // check if there are unconsumed data from this frame.
    if (available == 0 && remaining == 0) {
      // no...release the buffer
      connection.pending = null;
      super.connection = connection.getInputBuffer();
      frameEnd = 0;
      return;
    }

    // The copy buffer is created once with a capacity of 24576 and reset on later detaches.
    if (bufferCopy == null)
      bufferCopy = new ChunkedInput(connection, 24576);
    else
      bufferCopy.reset();

    // totalRead is carried over so that frameEnd, an absolute position, still lines up with the
    // copied data.
    bufferCopy.totalRead = super.connection.totalRead;

    // copy the buffer.
    if (available > 0) {
      System.arraycopy(super.connection.buffer, super.connection.pos,
        bufferCopy.buffer, 0, available);
      bufferCopy.limit = available;
    }

    //check if there is still data in the input stream.
    if (remaining > 0)
      bufferCopy.fill(((SocketInput) super.connection).stream, remaining);

    connection.pending = null;
    super.connection = bufferCopy;
  }
}
