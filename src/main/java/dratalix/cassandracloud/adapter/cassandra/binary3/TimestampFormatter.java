/*
 * Reads a timestamp straight from the session's InputBuffer: a length int, then a long passed to
 * java.sql.Timestamp as milliseconds since the epoch, and appends its text between single quotes.
 */
package dratalix.cassandracloud.adapter.cassandra.binary3;

import java.sql.Timestamp;

import dratalix.cassandracloud.adapter.cassandra.NetworkReaderSource;
import dratalix.cassandracloud.adapter.cassandra.Session;
import dratalix.cassandracloud.adapter.cassandra.binary2.TimestampCodec;
import dratalix.cassandracloud.adapter.cassandra.network.InputBuffer;

public class TimestampFormatter extends TimestampCodec
{
  public static TimestampFormatter INSTANCE = new TimestampFormatter(new BigEndianIntCodec());

  NetworkReaderSource codec;

  TimestampFormatter(NetworkReaderSource codec){
    super(codec);
  }

  @Override
  public void appendValue (Session session, StringBuilder buffer)
  {
    InputBuffer connection = session.connection;
    int blen = connection.readInt();
    // A length of zero or less prints "null". Any positive length other than 8 is first handed to
    // session.throwProtocolError().
    if (blen > 0)  {
      if( 8 != blen) session.throwProtocolError();
      // Timestamp.toString formats in the JVM default time zone, so 0 prints as '1970-01-01
      // 00:00:00.0' only when that zone is UTC.
      buffer.append("'").append(new Timestamp(connection.readLong())).append("'");
    } else {
      buffer.append("null");
    }
  }
}
