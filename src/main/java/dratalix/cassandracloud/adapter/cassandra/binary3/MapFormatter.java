/*
 * Renders a map column as text such as {k1: v1, k2: v2}. parseTypeArguments must run before
 * appendValue: it adds one handler to elements per type name in the type string, and appendValue
 * uses the first for keys and the second for values. The first int read is a byte length, checked
 * only for sign; the next int is the number of pairs.
 */
package dratalix.cassandracloud.adapter.cassandra.binary3;

import java.util.ArrayList;

import dratalix.cassandracloud.adapter.cassandra.AbstractValueHandler;
import dratalix.cassandracloud.adapter.cassandra.CassandraMetadata;
import dratalix.cassandracloud.adapter.cassandra.NetworkReaderSource;
import dratalix.cassandracloud.adapter.cassandra.Session;
import dratalix.cassandracloud.adapter.cassandra.TypeRegistry;
import dratalix.cassandracloud.adapter.cassandra.network.InputBuffer;
import dratalix.cassandracloud.sql.CassandraSQLException;

public class MapFormatter extends AbstractValueHandler
{
  NetworkReaderSource codec;
  ArrayList<AbstractValueHandler> elements;
  TypeRegistry factory;

  public MapFormatter (TypeRegistry factory, NetworkReaderSource codec)
  {
    this.factory = factory;
    this.codec = codec;
    this.elements = new ArrayList<AbstractValueHandler>();
  }

  @Override
  public int parseTypeArguments (String key, int i)
  {
    String name;
    int    c;

    // parse the key and value type names up to the closing parenthesis
    for (c = key.charAt(i++); c != ')'; c = key.charAt(i++))
    {
      String subparm = null;
      // The character read by the loop header before each name is passed over as a separator;
      // after the handler parses its own arguments, the next character read must be ')' to end the
      // loop, and the returned index points just past it.
      final int pos = CassandraMetadata.skipIdentifier(key, i);
      name = key.substring(i, pos);
      final AbstractValueHandler element = factory.getCodecByName(name);
      i = element.parseTypeArguments(key, pos);
      elements.add(element);
    }
    return i;
  }

  @Override
  public String readString(Session session) throws CassandraSQLException{
    StringBuilder buffer = new StringBuilder();
    appendValue(session, buffer);
    // The buffer stays empty only for a negative byte length at top level, so that case returns
    // null instead of an empty string.
    return (0==buffer.length())? null : buffer.toString();
  }

  @Override
  public void appendValue (Session session, StringBuilder buffer)
  {
    InputBuffer connection = session.connection;
    int size = connection.readInt();
    if(0<=size){
      int c;
      // Two type names must have been parsed: the key handler is the first in the type string and
      // the value handler the second.
      AbstractValueHandler elementKey  = elements.get(0);
      AbstractValueHandler elementData = elements.get(1);
      buffer.append('{');
      // Keys and values alternate on the wire. With a count of 2 this gives "{k1: v1, k2: v2}",
      // and the brace follows the last pair, or the opening brace of an empty map.
      for( c =  connection.readInt(); --c >= 0;) {
        elementKey.appendValue(session, buffer);
        buffer.append(": ");
        elementData.appendValue(session, buffer);
        if(c!=0) buffer.append(", ");
      }
      buffer.append('}');
    }else
    if(buffer.length()>0){
      buffer.append("null");
    }
  }
}
