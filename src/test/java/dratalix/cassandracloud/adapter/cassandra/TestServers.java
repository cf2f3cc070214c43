package dratalix.cassandracloud.adapter.cassandra;

import java.util.ArrayList;

import dratalix.cassandracloud.adapter.BaseConnectionInfo;
import dratalix.cassandracloud.adapter.metadata.MetadataConfig;

/**
 * Where the test servers are (system properties with defaults) and a host scope for connections.
 */
final class TestServers
{
	static final String HOST = System.getProperty("cassandra.host", "127.0.0.1");
	static final String PORT_311 = System.getProperty("cassandra.port", "9042");
	static final String PORT_22 = System.getProperty("cassandra22.port", "9142");
	static final String TRUSTSTORE = System.getProperty("cassandra.truststore", "servers/run/ssl/truststore.p12");
	static final String TRUSTSTORE_PASSWORD = System.getProperty("cassandra.truststorepassword", "cassandra");

	// 3.11 with userid/password; extra options are appended.
	static String server311(String extra)
	{
		return "servername=" + HOST + ";portnumber=" + PORT_311 + ";userid=cassandra;password=cassandra;" + extra;
	}

	// 2.2 without authentication on protocol v2.
	static String server22(String extra)
	{
		return "servername=" + HOST + ";portnumber=" + PORT_22 + ";authenticationmethod=none;protocolversion=V2;" + extra;
	}

	// Drops the keyspace on both servers.
	static void dropKeyspace(String keyspace)
	{
		for (String server : new String[] { server311("keyspacename=system"), server22("keyspacename=system") })
		{
			CassandraSession session = connect(server);
			session.executeRaw("DROP KEYSPACE IF EXISTS " + keyspace);
			session.close();
		}
	}

	static CassandraSession connect(String connectString)
	{
		CassandraSession session = create(connectString);
		session.open(session.getFactory().getDatabase(connectString));
		return session;
	}

	static CassandraSession create(String connectString)
	{
		CassandraAdapter adapter = new CassandraAdapter("test");
		MetadataConfig metadata = new MetadataConfig();
		Scope scope = new Scope(metadata);
		scope.session = (CassandraSession) adapter.createConnection(scope, adapter.getSession(connectString), metadata);
		return scope.session;
	}

	/**
	 * The host's connection scope: the SQL text is settable, executed commands are recorded, and
	 * "refresh schema" reloads the schema map.
	 */
	static final class Scope extends BaseConnectionInfo
	{
		String sql = "";
		final ArrayList<String> commands = new ArrayList<String>();
		CassandraSession session;

		Scope(MetadataConfig metadata)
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
			commands.add(command);
			if (command.startsWith("refresh schema "))
				session.getMetadataHolder().setMetadata(SchemaMapTest.loadMap(session));
		}
	}
}
