package dratalix.cassandracloud.example;

import dratalix.cassandracloud.adapter.BaseConnectionInfo;
import dratalix.cassandracloud.adapter.BaseConnectionProperties;
import dratalix.cassandracloud.adapter.BaseVersionInfo;
import dratalix.cassandracloud.adapter.Request;
import dratalix.cassandracloud.adapter.cassandra.CassandraAdapter;
import dratalix.cassandracloud.adapter.metadata.MetadataConfig;

/**
 * Plays the host program's part (the host is not part of this project): connects through the
 * adapter, runs the commands given after the connect string, and closes.
 *
 * Usage: ExampleHost "servername=127.0.0.1;portnumber=9042;userid=cassandra;password=cassandra[;protocolversion=V3]" [command...]
 * The connect string carries the version keys (protocolversion, databaseversion) too.
 */
public class ExampleHost extends BaseConnectionInfo
{
	private String sql = "";

	ExampleHost(MetadataConfig metadata)
	{
		super(metadata);
	}

	@Override
	public String getSql()
	{
		return sql;
	}

	@Override
	public void execute(String command)
	{
		throw new UnsupportedOperationException(command);
	}

	public static void main(String[] args) throws Exception
	{
		CassandraAdapter adapter = new CassandraAdapter("example");
		BaseConnectionProperties properties = adapter.getSession(args[0]);
		BaseVersionInfo version = adapter.getDatabase(args[0]);
		MetadataConfig metadata = new MetadataConfig();
		ExampleHost host = new ExampleHost(metadata);
		Request connection = adapter.createConnection(host, properties, metadata);
		connection.open(version);
		try
		{
			System.out.println("server version: " + connection.getCurrentId());
			System.out.println("connection version: " + metadata.getVersion());
			for (int i = 1; i < args.length; ++i)
			{
				host.sql = args[i];
				throw new IllegalArgumentException("unknown command: " + args[i]);
			}
		}
		finally
		{
			connection.close();
		}
	}
}
