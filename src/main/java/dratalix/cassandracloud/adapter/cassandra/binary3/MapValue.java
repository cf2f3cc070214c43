/*
 * Handler for a structure of named, typed fields. parseTypeArguments collects name and handler
 * pairs from a type string of name:type entries inside parentheses, keeping names and values
 * index-aligned. appendValue renders a value read from the session connection as {name: value,
 * ...}.
 */
package dratalix.cassandracloud.adapter.cassandra.binary3;

import java.util.ArrayList;

import dratalix.cassandracloud.adapter.cassandra.AbstractValueHandler;
import dratalix.cassandracloud.adapter.cassandra.CassandraMetadata;
import dratalix.cassandracloud.adapter.cassandra.NetworkReaderSource;
import dratalix.cassandracloud.adapter.cassandra.Session;
import dratalix.cassandracloud.adapter.cassandra.TypeRegistry;
import dratalix.cassandracloud.sql.CassandraSQLException;

public class MapValue extends AbstractValueHandler {

	NetworkReaderSource reader;
	TypeRegistry registry;
	ArrayList<AbstractValueHandler> values;
	ArrayList<String> names;
	
	public MapValue(TypeRegistry remote, NetworkReaderSource reader)
	{
		this.registry = remote;
		this.reader = reader;
		values = new ArrayList<AbstractValueHandler> ();
		names = new ArrayList<String> ();
	}

	@Override
	public int parseTypeArguments(String info, int pos)
	{
		char ch;
		// Moves to just past the first '(' at or after pos.
		pos = info.indexOf('(', pos)+1;
		for(ch = '('; ch != ')'; ch = info.charAt(pos++))
		{
			// Each field name runs from pos up to the next ':'. Its type name follows the colon,
			// and the nested handler parses any arguments of that type.
			int start = info.indexOf(':', pos);
			names.add(info.substring(pos, start));
			pos = start+1;
			Object cls = null;
			int end = CassandraMetadata.skipIdentifier(info, pos);
			String typeName = info.substring(pos, end);
			AbstractValueHandler decoder = registry.getCodecByName(typeName);
			pos = decoder.parseTypeArguments(info, end);
			values.add(decoder);
		}
		return pos;
	}
	
	@Override
	public String readString(Session session) throws CassandraSQLException
	{
		StringBuilder builder = new StringBuilder();
		appendValue(session, builder);
		// Null when nothing was written, as with an absent value at the top level.
		return builder.length()==0 ? null : builder.toString();
	}
	
	@Override
	public void appendValue(Session session, StringBuilder builder)
	{
		int data = session.connection.readInt();
		// A length of zero also counts as absent here, unlike ListValue, which renders zero-length
		// values. For example, fields a and b render as {a: 1, b: x}.
		if(0 < data)
		{
			builder.append('{');
			int count = names.size();
			for(int i = 0; i < count; i++)
			{
				builder.append(names.get(i)).append(": ");
				values.get(i).appendValue(session, builder);
				builder.append( (i == count-1) ? "}" : ", ");
			}
		}
		else if(builder.length() > 0)
		{
			builder.append("null");
		}
	}

}
