/*
 * Appends a binary value as 0x followed by lowercase hex digits, or the word null when the
 * inherited BytesCodec readValue returns null; toHex does the digit conversion.
 */
package dratalix.cassandracloud.adapter.cassandra.binary3;

import dratalix.cassandracloud.adapter.cassandra.NetworkReaderSource;
import dratalix.cassandracloud.adapter.cassandra.Session;
import dratalix.cassandracloud.adapter.cassandra.binary2.BytesCodec;
import dratalix.cassandracloud.sql.types.BinaryValue;

public class BytesFormatter extends BytesCodec{

  public static BytesFormatter INSTANCE = new BytesFormatter(new BigEndianIntCodec());

  NetworkReaderSource codec;


  BytesFormatter(NetworkReaderSource codec){
    super(codec);
  }

  private static String toHex(byte[] bytes)
  {
    final char[] digits = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
    // Each byte gives two hex digits, so the char array is twice the byte count; an empty array
    // gives an empty string and the output is just 0x.
    char[] hexChars = new char[bytes.length << 1];
    for (int j = 0; j < bytes.length; j++) {
      // Masking with 0x0FF maps a negative byte into 0..255, so -1 becomes 255, giving digits f
      // and f.
      int v = bytes[j] & 0x0FF;
      hexChars[j << 1] = digits[v >>> 4];
      hexChars[(j << 1) + 1] = digits[v & 0x0F];
    }
    return new String(hexChars);
  }
@Override
  public void appendValue(Session session, StringBuilder buffer)
  {
    BinaryValue value = readValue(session);
    if(null==value){
      buffer.append("null");
    }else{
      buffer.append("0x").append(toHex(value.getBytes()));
    }
  }

}
