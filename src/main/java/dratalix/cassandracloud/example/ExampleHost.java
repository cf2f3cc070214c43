package dratalix.cassandracloud.example;

import java.sql.JDBCType;

import dratalix.cassandracloud.adapter.BaseConnectionInfo;
import dratalix.cassandracloud.adapter.BaseConnectionProperties;
import dratalix.cassandracloud.adapter.BaseVersionInfo;
import dratalix.cassandracloud.adapter.Request;
import dratalix.cassandracloud.adapter.cassandra.CassandraAdapter;
import dratalix.cassandracloud.adapter.metadata.ColumnMetadata;
import dratalix.cassandracloud.adapter.metadata.MetadataConfig;
import dratalix.cassandracloud.adapter.metadata.MetadataDescriptor;
import dratalix.cassandracloud.adapter.metadata.SchemaMetadata;
import dratalix.cassandracloud.adapter.metadata.TableMetadata;

/**
 * Plays the host program's part (the host is not part of this project): connects through the
 * adapter, runs the commands given after the connect string, and closes.
 *
 * Usage: ExampleHost "servername=127.0.0.1;portnumber=9042;userid=cassandra;password=cassandra[;protocolversion=V3]" [command...]
 * The connect string carries the version keys (protocolversion, databaseversion) too.
 * Commands: schema (prints the schema map).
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
			host.loadSchema();
			for (int i = 1; i < args.length; ++i)
			{
				host.sql = args[i];
				if (args[i].equals("schema"))
					host.printSchema();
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
