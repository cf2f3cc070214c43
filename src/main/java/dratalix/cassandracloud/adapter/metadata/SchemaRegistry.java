package dratalix.cassandracloud.adapter.metadata;

import java.util.HashMap;

/**
 * Names of the schema map: the schemas, tables and columns read from the server, and the
 * relational names of collection tables, which are made unique within their schema.
 */
public class SchemaRegistry
{
	private final boolean useNativeNames;
	private final String nameFilter;
	// registered schema, table and column keys, each with its native name
	private final HashMap<String,String> names = new HashMap<String,String>();
	// relational names of collection tables by schema and table tag
	private final HashMap<String,String> collections = new HashMap<String,String>();

	public SchemaRegistry(boolean useNativeNames, String nameFilter)
	{
		this.useNativeNames = useNativeNames;
		this.nameFilter = nameFilter;
	}

	private static String key(String schema, String table, String column)
	{
		StringBuilder key = new StringBuilder(schema);
		if (null != table)
			key.append('\u0000').append(table);
		if (null != column)
			key.append('\u0000').append(column);
		return key.toString();
	}

	// table and column may be null to register a schema or a table.
	public void register(String schema, String table, String column)
	{
		names.put(key(schema, table, column), null != column ? column : null != table ? table : schema);
	}

	// A null column registers the collection table itself.
	public void registerCollection(String schema, String tableTag, String relationalTable, String column)
	{
		if (null == column)
			collections.put(key(schema, tableTag, null), relationalTable);
		else
			register(schema, relationalTable, column);
	}

	// The relational name of a collection table, with a number appended while it names another
	// table of the schema. The name is registered and becomes the tag's table key.
	public String generateName(String schema, String tableTag)
	{
		String base = collections.get(key(schema, tableTag, null));
		if (null == base)
			base = tableTag.replace('$', '_');
		String name = base;
		for (int n = 1; names.containsKey(key(schema, name, null)); ++n)
			name = base + n;
		register(schema, name, null);
		collections.put(key(schema, tableTag, null), name);
		return name;
	}

	public String getSchemaKey(String schema)
	{
		return schema;
	}

	// The key of a table: a collection table's tag gives its relational name.
	public String getTableKey(String schema, String table)
	{
		String name = collections.get(key(schema, table, null));
		return null == name ? table : name;
	}

	// The native name of a registered schema, or null.
	public String lookup(String schema)
	{
		return names.get(key(schema, null, null));
	}
}
