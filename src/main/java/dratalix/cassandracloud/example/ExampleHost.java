package dratalix.cassandracloud.example;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.JDBCType;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HexFormat;

import dratalix.cassandracloud.adapter.BaseConnectionInfo;
import dratalix.cassandracloud.adapter.BaseConnectionProperties;
import dratalix.cassandracloud.adapter.BaseVersionInfo;
import dratalix.cassandracloud.adapter.ConnectionHandle;
import dratalix.cassandracloud.adapter.Request;
import dratalix.cassandracloud.adapter.RowCursor;
import dratalix.cassandracloud.adapter.cassandra.CassandraAdapter;
import dratalix.cassandracloud.adapter.cassandra.CassandraConnectionProperties;
import dratalix.cassandracloud.adapter.metadata.ColumnBase;
import dratalix.cassandracloud.adapter.metadata.ColumnMetadata;
import dratalix.cassandracloud.adapter.metadata.ColumnRef;
import dratalix.cassandracloud.adapter.metadata.MetadataConfig;
import dratalix.cassandracloud.adapter.metadata.MetadataDescriptor;
import dratalix.cassandracloud.adapter.metadata.MetadataSource;
import dratalix.cassandracloud.adapter.metadata.SchemaMetadata;
import dratalix.cassandracloud.adapter.metadata.TableMetadata;
import dratalix.cassandracloud.adapter.query.Column;
import dratalix.cassandracloud.adapter.query.Comparison;
import dratalix.cassandracloud.adapter.query.Condition;
import dratalix.cassandracloud.adapter.query.ConditionList;
import dratalix.cassandracloud.adapter.query.QueryResult;
import dratalix.cassandracloud.sql.DateUtil;
import dratalix.cassandracloud.sql.types.BinaryData;
import dratalix.cassandracloud.sql.types.DateValue;
import dratalix.cassandracloud.sql.types.TimeValue;
import dratalix.cassandracloud.sql.types.TimestampValue;

/**
 * Plays the host program's part (the host is not part of this project): connects through the
 * adapter, runs the commands given after the connect string, and closes.
 *
 * Usage: ExampleHost "servername=127.0.0.1;portnumber=9042;userid=cassandra;password=cassandra[;protocolversion=V3]" [command...]
 * The connect string carries the version keys (protocolversion, databaseversion) too.
 * Commands: schema (prints the schema map); "select TABLE [column=value...] [skip=N] [take=N]"
 * (prints the rows of a table of the connect keyspace); "native CQL" (runs CQL through the
 * adapter's EXEC_NATIVE command and prints the returned table); "save FILE" and "load FILE" (write
 * the schema map to a schema map file, read it from one in place of the server's schema). With the
 * schemamap connect option the map is read from that file at connect.
 */
public class ExampleHost extends BaseConnectionInfo
{
	private final CassandraAdapter adapter = new CassandraAdapter("example");
	private final MetadataConfig metadata;
	private BaseVersionInfo version;
	private Request connection;
	private String sql = "";

	ExampleHost(MetadataConfig metadata)
	{
		super(metadata);
		this.metadata = metadata;
	}

	// Reads the schema map of the connection from the server.
	private void loadSchema()
	{
		MetadataDescriptor map = adapter.createMetadataConnection(metadata, version);
		map.initialize(connection);
		metadata.setMetadata(map);
	}

	private void loadSchemaFile(String file) throws IOException
	{
		MetadataDescriptor map = adapter.createMetadataConnection(metadata, version);
		map.initialize(connection);
		try (FileInputStream stream = new FileInputStream(file))
		{
			map.loadFrom(file, stream, "UTF-8");
		}
		metadata.setMetadata(map);
	}

	private void saveSchemaFile(String file) throws IOException
	{
		ColumnBase names = adapter.createMetadataFactory();
		names.setMetadata(metadata.getMetadata());
		try (FileOutputStream stream = new FileOutputStream(file))
		{
			metadata.getMetadata().saveTo(stream, "UTF-8", names);
		}
	}

	private void printSchema()
	{
		MetadataDescriptor map = metadata.getMetadata();
		for (SchemaMetadata schema : map.getSchemas())
		{
			System.out.println("schema " + schema.getName() + (schema.isRoot() ? " (root)" : ""));
			for (TableMetadata table : schema.getTables())
			{
				TableMetadata parent = table.getBaseTable();
				System.out.println("  table " + table.getName() + (null == parent ? "" : " (child of " + parent.getName() + ")"));
				for (ColumnMetadata column : table.getColumns())
					System.out.println("    " + column.getName() + " " + JDBCType.valueOf(map.getColumnType(column.getDataType())).getName()
							+ "(" + column.getColumnSize() + ")" + (column.getKeyOrdinal() > -1 ? " key " + column.getKeyOrdinal() : "")
							+ " flags " + column.getFlags());
			}
		}
	}

	@Override
	public String getSql()
	{
		return sql;
	}

	// The adapter asks for "refresh schema NAME" after statements that change the schema.
	@Override
	public void execute(String command)
	{
		if (!command.startsWith("refresh schema "))
			throw new UnsupportedOperationException(command);
		loadSchema();
	}

	private void select(String[] words)
	{
		TableMetadata table = null;
		for (SchemaMetadata schema : metadata.getMetadata().getSchemas())
			for (TableMetadata candidate : schema.getTables())
				if (schema.isRoot() && candidate.getName().equals(words[1]))
					table = candidate;
		if (null == table)
			throw new IllegalArgumentException("no table " + words[1]);
		MetadataSource source = new MetadataSource(table);
		QueryResult node = new QueryResult(source);
		for (ColumnMetadata column : table.getColumns())
			node.columns.add(new ColumnRef(source, column));
		ArrayList<Condition> conditions = new ArrayList<Condition>();
		ArrayList<Integer> conditionColumns = new ArrayList<Integer>();
		ArrayList<String> conditionValues = new ArrayList<String>();
		int skip = 0;
		int take = Integer.MAX_VALUE;
		for (int i = 2; i < words.length; ++i)
		{
			String name = words[i].substring(0, words[i].indexOf('='));
			String value = words[i].substring(name.length() + 1);
			if (name.equals("skip"))
				skip = Integer.parseInt(value);
			else if (name.equals("take"))
				take = Integer.parseInt(value);
			else
			{
				int index = table.findColumnIndex(name);
				ColumnMetadata column = table.getColumn(index);
				conditionColumns.add(index);
				conditionValues.add(value);
				conditions.add(new Comparison(new Column(new ColumnRef(source, column)), 21, literal(column, value)));
			}
		}
		if (take <= 0) // as in the adapter, a take of 0 or less is no cap
			take = Integer.MAX_VALUE;
		// The adapter's limit counts the rows the server returns; with conditions still to check,
		// the example counts skip and take itself on the rows that pass them.
		if (conditions.isEmpty())
			connection.setLimit(node, skip, take);
		else
			node.setFilter(new ConditionList(conditions.toArray(new Condition[0])));
		System.out.println(connection.toCql(node));
		RowCursor cursor = connection.execute(node, 0, false);
		// The CQL carries only the conditions the server can take; like a host, the example checks
		// every condition on the rows that come back. A collection value gives its next element at
		// each read, so each value of a row is read once.
		rows: while ((conditions.isEmpty() || take > 0) && cursor.next())
		{
			String[] row = new String[cursor.getColumnCount()];
			for (int i = 0; i < row.length; ++i)
				row[i] = text(cursor.getValue(i));
			for (int i = 0; i < conditionColumns.size(); ++i)
				if (!row[conditionColumns.get(i)].equals(conditionValues.get(i)))
					continue rows;
			if (!conditions.isEmpty() && skip-- > 0)
				continue;
			--take;
			System.out.println(String.join(" | ", row));
		}
		cursor.close();
	}

	// A value as text: a timestamp as an ISO instant in UTC, a date as yyyy-MM-dd, a time as
	// HH:mm:ss with its nanoseconds, a blob as 0x and hex digits.
	private static String text(Object value)
	{
		if (value instanceof DateValue)
			return DateUtil.format(new Date(((DateValue) value).getSeconds() * 1000L));
		if (value instanceof TimestampValue)
			return Instant.ofEpochSecond(((TimestampValue) value).getSeconds(), ((TimestampValue) value).getNanos()).toString();
		if (value instanceof TimeValue)
		{
			int seconds = ((TimeValue) value).getSeconds();
			return String.format("%02d:%02d:%02d.%09d", seconds / 3600, seconds / 60 % 60, seconds % 60, ((TimeValue) value).getNanos());
		}
		if (value instanceof BinaryData)
			return "0x" + HexFormat.of().formatHex(((BinaryData) value).getBytes());
		return String.valueOf(value);
	}

	// A condition value of the column's type: integers as numbers, anything else as text.
	private static Object literal(ColumnMetadata column, String value)
	{
		switch (JDBCType.valueOf(column.getTable().getDescriptor().getColumnType(column.getDataType())))
		{
		case INTEGER:
			return Integer.valueOf(value);
		case BIGINT:
			return Long.valueOf(value);
		default:
			return value;
		}
	}

	public static void main(String[] args) throws Exception
	{
		ExampleHost host = new ExampleHost(new MetadataConfig());
		BaseConnectionProperties properties = host.adapter.getSession(args[0]);
		host.version = host.adapter.getDatabase(args[0]);
		host.connection = host.adapter.createConnection(host, properties, host.metadata);
		host.connection.open(host.version);
		try
		{
			System.out.println("server version: " + host.connection.getCurrentId());
			System.out.println("connection version: " + host.metadata.getVersion());
			String schemaMap = ((CassandraConnectionProperties) properties).getSchemaMap();
			if (schemaMap.isEmpty())
				host.loadSchema();
			else
				host.loadSchemaFile(schemaMap);
			for (int i = 1; i < args.length; ++i)
			{
				host.sql = args[i];
				if (args[i].equals("schema"))
					host.printSchema();
				else if (args[i].startsWith("save "))
					host.saveSchemaFile(args[i].substring("save ".length()));
				else if (args[i].startsWith("load "))
					host.loadSchemaFile(args[i].substring("load ".length()));
				else if (args[i].startsWith("native "))
				{
					ConnectionHandle table = host.connection.executeNative(host.connection.getNativeCommands()[0], null,
							new Object[] { args[i].substring("native ".length()) });
					while (table.next())
						System.out.println(table.getColumnName(0) + " = " + text(table.getObject(0)));
				}
				else if (args[i].startsWith("select "))
					host.select(args[i].trim().split("\\s+"));
				else
					throw new IllegalArgumentException("unknown command: " + args[i]);
			}
		}
		finally
		{
			host.connection.close();
		}
	}
}
