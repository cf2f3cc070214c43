/*
 * Renders a set column as text such as {a, b}. parseTypeArguments must run before appendValue: it
 * adds one handler to elements per type name in the type string, and appendValue writes every item
 * with the first of them, calling that handler's appendValue on the same session so items are read
 * in stream order.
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

public class SetFormatter extends AbstractValueHandler
{
  NetworkReaderSource codec;
  protected ArrayList<AbstractValueHandler> elements;
  TypeRegistry factory;

  public SetFormatter (TypeRegistry factory, NetworkReaderSource codec)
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

    // parse the element type names up to the closing parenthesis
    for (c = key.charAt(i++); c != ')'; c = key.charAt(i++))
    {
      String subparm = null;
      // The character read by the loop header before each name is passed over as a separator;
      // after the handler parses its own arguments, the next character read must be ')' to end the
      // loop.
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
    // The buffer stays empty only when the byte length was zero or negative at top level, so that
    // case returns null.
    return (0 == buffer.length())? null : buffer.toString();
  }

  @Override
  public void appendValue (Session session, StringBuilder buffer)
  {
    InputBuffer connection = session.connection;
    int size = connection.readInt();
    // Unlike the list and map formatters, a byte length of zero takes the null branch here, and
    // the element count int is not read.
    if(0<size){
      int c;
      AbstractValueHandler element = elements.get(0);
      buffer.append('{');
      // The element count follows the byte length. Counting down puts ", " after every element but
      // the last; "}" follows, also for an empty set.
      for( c =  connection.readInt(); --c >= 0;) {
        element.appendValue(session, buffer);
        if(c!=0) buffer.append(", ");
      }
      buffer.append('}');
    }else
    if(buffer.length()>0){
      buffer.append("null");
    }
  }
}
