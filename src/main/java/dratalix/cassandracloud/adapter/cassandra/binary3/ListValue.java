/*
 * Handler for a fixed sequence of typed fields. parseTypeArguments builds one element handler per
 * field from a type string, after which readValueAt and appendValue read each field in order from
 * the session connection. readValueAt caches a whole row's fields so that they can be fetched
 * column by column.
 */
package dratalix.cassandracloud.adapter.cassandra.binary3;

import java.util.ArrayList;
import java.util.Arrays;

import dratalix.cassandracloud.adapter.cassandra.AbstractValueHandler;
import dratalix.cassandracloud.adapter.cassandra.CassandraMetadata;
import dratalix.cassandracloud.adapter.cassandra.NetworkReaderSource;
import dratalix.cassandracloud.adapter.cassandra.Session;
import dratalix.cassandracloud.adapter.cassandra.TypeRegistry;
import dratalix.cassandracloud.sql.CassandraSQLException;

public class ListValue extends AbstractValueHandler {

	NetworkReaderSource reader;
	TypeRegistry registry;
	ArrayList<AbstractValueHandler> elements;
	Object values[];
	
	public ListValue(TypeRegistry remote, NetworkReaderSource reader)
	{
		this.registry = remote;
		this.reader = reader;
		elements = new ArrayList<AbstractValueHandler> ();
	}

	@Override
	public Object readValueAt(Session session, int column, boolean isLast) throws CassandraSQLException {
		// Only the isLast call reads from the connection; other calls return whatever the previous
		// isLast read stored.
		if(isLast)
		{
			int count = elements.size();
			// Sized once from elements, so parseTypeArguments must have finished before the first
			// read.
			if(values == null)
				values = new Object[count];
			int length = session.connection.readInt();
			// A non-positive length means the whole value is absent: every field becomes null and
			// no field data is read.
			if(length > 0)
			{
				for(int i = 0; i < count; i++)
				{
					values[i] = elements.get(i).readValue(session);
				}
			}
			else
			{
				Arrays.fill(values, null);
			}
		}
		// column is one-based, so column 1 returns the first field.
		return values[column - 1];
	}

	@Override
	public int parseTypeArguments(String info, int pos)
	{
		// The first character read is the opening bracket. The loop then takes one type name per
		// pass and stops at ')', returning the position just after it. Each nested handler parses
		// its own arguments and returns where it stopped, so the character there is the separator
		// or the closing ')'.
		char ch = info.charAt(pos++);
		while(ch != ')')
		{
			Object cls = null;
			int end = CassandraMetadata.skipIdentifier(info, pos);
			String typeName = info.substring(pos, end);
			AbstractValueHandler decoder = registry.getCodecByName(typeName);
			pos = decoder.parseTypeArguments(info, end);
			elements.add(decoder);
			ch = info.charAt(pos++);
		}
		return pos;
	}
	
	@Override
	public String readString(Session session) throws CassandraSQLException
	{
		StringBuilder builder = new StringBuilder();
		appendValue(session, builder);
		// An empty builder, left by an absent top-level value, becomes null rather than an empty
		// string.
		return builder.length()==0 ? null : builder.toString();
	}
	
	@Override
	public void appendValue(Session session, StringBuilder builder)
	{
		int data = session.connection.readInt();
		// Fields render as (a, b, c). An absent value inside an outer value prints null, while at
		// the top level nothing is written.
		if(0 <= data)
		{
			builder.append('(');
			int count = elements.size();
			for(int i = 0; i < count; i++)
			{
				elements.get(i).appendValue(session, builder);
				builder.append( (i == count-1) ? ")" : ", ");
			}
		}
		else if(builder.length() > 0)
		{
			builder.append("null");
		}
	}

	@Override
	public void addElement(AbstractValueHandler other) 
	{
		elements.add(other);
	}
}
