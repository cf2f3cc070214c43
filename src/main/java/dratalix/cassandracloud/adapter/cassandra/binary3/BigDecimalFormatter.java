/*
 * Appends one decimal, read by the inherited DecimalCodec readValue, to a StringBuilder, or the
 * word null when readValue returns null.
 */
package dratalix.cassandracloud.adapter.cassandra.binary3;

import java.math.BigDecimal;

import dratalix.cassandracloud.adapter.cassandra.NetworkReaderSource;
import dratalix.cassandracloud.adapter.cassandra.Session;
import dratalix.cassandracloud.adapter.cassandra.binary2.DecimalCodec;

public class BigDecimalFormatter extends DecimalCodec
{

  public static BigDecimalFormatter INSTANCE = new BigDecimalFormatter(new BigEndianIntCodec());


  NetworkReaderSource codec;

  BigDecimalFormatter (NetworkReaderSource codec)
  {
    super(codec);
  }

  @Override
  public void appendValue (Session session, StringBuilder buffer)
  {
    BigDecimal value;
    // StringBuilder.append(Object) uses BigDecimal.toString, so a value may print in exponent
    // form, such as 1E+3 for unscaled value 1 with scale -3.
    if (null == (value = readValue(session)))
      buffer.append("null");
    else
      buffer.append(value);
  }

}
