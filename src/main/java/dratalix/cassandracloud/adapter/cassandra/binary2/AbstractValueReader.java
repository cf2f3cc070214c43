package dratalix.cassandracloud.adapter.cassandra.binary2;

import dratalix.cassandracloud.adapter.cassandra.CassandraColumn;
import dratalix.cassandracloud.adapter.cassandra.CassandraValue;
import dratalix.cassandracloud.adapter.cassandra.network.InputBuffer;
import dratalix.cassandracloud.sql.DriverException;
import dratalix.cassandrautil.CharsetConverter;

public abstract class AbstractValueReader implements CassandraValue {

  public byte[] buffer;
  public int offset;

  public CharsetConverter type;
  protected int count;
  protected int readIndex;

  public AbstractValueReader(CharsetConverter type) {
    this.type = type;
  }

  @Override
  public void writeTo(InputBuffer input) throws DriverException {
    int length = input.readInt();
    readIndex = 0;
    offset = 2;
    if (length <= 0) {
      buffer = null;
      count = 0;
    }
    else {
      buffer = new byte[length];
      input.readBytes(buffer, 0, length);
      count = ((buffer[0] & 0xFF) << 8) | (buffer[1] & 0xFF);
    }
  }

  @Override
  public int writeWith(InputBuffer input, CassandraColumn col, boolean stream) throws DriverException {
    return 0;
  }

  @Override
  public Object getValue() {
    return null;
  }

  @Override
  public byte[] getBytes() {
    return buffer;
  }

  @Override
  public int getLength() {
    return offset;
  }

  @Override
  public void setLength(int offset) {
    this.offset = offset;
  }

  @Override
  public CharsetConverter getTypeInfo() {
    return type;
  }

  @Override
  public Object convert(Object key) {
    return null;
  }


  static String REVISION = "$Revision: #2 $";
}
