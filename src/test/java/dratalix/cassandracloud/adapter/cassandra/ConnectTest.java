/*
 * Integration tests that open sessions through TestServers and check several things: the
 * negotiated protocol and database versions, keyspace and authentication failures, TLS trust,
 * masked logging of the options, and validation of the size options. Most tests connect, assert on
 * the session or on the DriverException or SqlException raised, and then close. failedOpen builds
 * a session first and opens it in a separate step, so the session stays reachable after the
 * failure and its socket can be checked.
 */
package dratalix.cassandracloud.adapter.cassandra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

import dratalix.cassandracloud.sql.DriverException;
import dratalix.cassandracloud.sql.SqlException;
import dratalix.cassandracloud.sql.persist.PersistedSettings;

class ConnectTest
{
	/**
	 * The version text holds both the protocol version and the database version as key=value pairs
	 * ending in semicolons.
	 */
	private static String version(CassandraSession session)
	{
		return session.getMetadataHolder().getVersion();
	}

	@Test
	void connectsToTheServerAtVersion4ByDefaultAndAt3OnRequest()
	{
		// No protocolversion is given here, so V4 is expected as the default.
		CassandraSession session = TestServers.connect(TestServers.server311("keyspacename=system"));
		assertEquals("3.11.19", session.getCurrentId());
		assertEquals("protocolversion=V4;databaseversion=3.11.19;", version(session));
		assertTrue(session.schemaAvailable);
		session.close();
		// Once a session is closed, any further statement must fail with DriverException.
		assertThrows(DriverException.class, () -> session.executeRaw("select * from local"));

		// An explicit protocolversion=V3 overrides the default, and the database version reported
		// stays the same.
		CassandraSession v3 = TestServers.connect(TestServers.server311("keyspacename=system;protocolversion=V3"));
		assertEquals("protocolversion=V3;databaseversion=3.11.19;", version(v3));
		v3.close();
	}

	// Opens a session that is expected to fail; its connection must then be closed.
	private static DriverException failedOpen(String connectString)
	{
		// create only builds the session. Opening it in the next step keeps the session, and its
		// channel, in hand for the socket check.
		CassandraSession session = TestServers.create(connectString);
		DriverException e = assertThrows(DriverException.class, () -> session.open(session.getFactory().getDatabase(connectString)));
		assertTrue(session.channel.getSocket().isClosed());
		return e;
	}

	@Test
	void usesTheKeyspaceOfTheConnectString()
	{
		DriverException e = failedOpen(TestServers.server311("keyspacename=no_such_keyspace"));
		assertTrue(e.getMessage().contains("Keyspace 'no_such_keyspace' does not exist"), e.getMessage());
	}

	@Test
	void connectsToTheLegacyServerOnVersion2WithoutAuthentication()
	{
		CassandraSession session = TestServers.connect(TestServers.server22("keyspacename=system"));
		assertEquals("2.2.19", session.getCurrentId());
		assertEquals("protocolversion=V2;databaseversion=2.2.19;", version(session));
		// The 2.2 server at V2 reports no schema availability, unlike the 3.11 server above.
		assertTrue(!session.schemaAvailable);
		session.close();
	}

	@Test
	void reportsTheServersProtocolErrorForAnUnsupportedVersion()
	{
		// The 3.11 server refuses V2, and the server's protocol error text must reach the
		// exception message.
		DriverException e = assertThrows(DriverException.class,
				() -> TestServers.connect(TestServers.server311("keyspacename=system;protocolversion=V2")));
		assertTrue(e.getMessage().contains("Invalid or unsupported protocol version (2)"), e.getMessage());
	}

	@Test
	void authenticationErrors()
	{
		// The connect string is written out in full instead of using server311, so it carries its
		// own user and the wrong password.
		DriverException wrong = failedOpen(
				"servername=" + TestServers.HOST + ";portnumber=" + TestServers.PORT_311 + ";userid=cassandra;password=wrong;keyspacename=system");
		// SQLState 08001 is expected both here and for the untrusted certificate below.
		assertEquals("08001", wrong.getSQLState());
		assertTrue(wrong.getMessage().contains("Provided username cassandra and/or password are incorrect"), wrong.getMessage());

		DriverException none = assertThrows(DriverException.class,
				() -> TestServers.connect(TestServers.server311("keyspacename=system;authenticationmethod=none")));
		// Here the whole message must match exactly, not just contain the text.
		assertEquals("Server requires username/password authentication, application requested 'none'", none.getMessage());
	}

	@Test
	void logsTheConnectOptionsWithThePasswordMasked()
	{
		List<String> messages = new ArrayList<String>();
		// The handler keeps only the raw message of each published record. flush and close have
		// nothing to do.
		Handler handler = new Handler()
		{
			@Override
			public void publish(LogRecord record)
			{
				messages.add(record.getMessage());
			}

			@Override
			public void flush()
			{
			}

			@Override
			public void close()
			{
			}
		};
		// Records from loggers named under dratalix reach this handler through parent delegation.
		// Level FINE lets the options message through.
		Logger log = Logger.getLogger("dratalix");
		log.setLevel(Level.FINE);
		log.addHandler(handler);
		try
		{
			TestServers.connect(TestServers.server311("keyspacename=system")).close();
		}
		finally
		{
			// The handler is removed and the level reset to null, so the logger inherits again
			// even if connect failed, and later tests log as before.
			log.removeHandler(handler);
			log.setLevel(null);
		}
		// get() throws NoSuchElementException when no message starts with sessionOptions=, and
		// that fails the test.
		String options = messages.stream().filter(m -> m.startsWith("sessionOptions=")).findFirst().get();
		assertTrue(options.contains("password=****;") && !options.contains("password=cassandra"), options);
	}

	@Test
	void connectsWithTlsTrustingTheServersCertificate()
	{
		// The truststore and its password let the TLS handshake accept the server's certificate.
		CassandraSession session = TestServers.connect(TestServers.server311("keyspacename=system;encryptionmethod=ssl;truststore="
				+ TestServers.TRUSTSTORE + ";truststorepassword=" + TestServers.TRUSTSTORE_PASSWORD));
		assertEquals("3.11.19", session.getCurrentId());
		session.close();

		// Without a truststore, the same TLS connect must fail.
		DriverException untrusted = assertThrows(DriverException.class,
				() -> TestServers.connect(TestServers.server311("keyspacename=system;encryptionmethod=ssl")));
		assertEquals("08001", untrusted.getSQLState());
	}

	@Test
	void rejectsInvalidSizeOptions()
	{
		// These options are rejected when the session is created, before any connection, so
		// SqlException is thrown rather than DriverException.
		assertThrows(SqlException.class, () -> TestServers.create("nativefetchsize=-1"));
		// A scale of 6 is larger than a precision of 5, so the options are rejected, and the
		// message names decimalprecision.
		SqlException scale = assertThrows(SqlException.class, () -> TestServers.create("decimalprecision=5;decimalscale=6"));
		assertTrue(scale.getMessage().contains("'decimalprecision'"), scale.getMessage());
		SqlException varchar = assertThrows(SqlException.class, () -> TestServers.create("varcharsize=0"));
		assertTrue(varchar.getMessage().contains("varcharsize"), varchar.getMessage());
	}

	@Test
	void extractsTheSizeOptionsOfASavedConnectString()
	{
		Properties saved = new Properties();
		saved.setProperty("cloudconnectionstring", "Host=x;BlobSize=20;AsciiSize=10;DecimalScale=4");
		// Only size options are expected back, lower-cased, sorted and joined by semicolons, and
		// Host is dropped. So "Host=x;BlobSize=20;AsciiSize=10;DecimalScale=4" gives
		// "asciisize=10;blobsize=20;decimalscale=4".
		assertEquals("asciisize=10;blobsize=20;decimalscale=4", new CassandraAdapter("test").extractSizeSettings(new PersistedSettings(saved)));
	}

	@Test
	void refusesWorkBeforeOpen()
	{
		CassandraSession session = TestServers.create(TestServers.server311("keyspacename=system"));
		// The session was created but never opened, so even a null batch must fail with SQLState
		// 08003.
		DriverException e = assertThrows(DriverException.class, () -> session.executeBatch(null));
		assertEquals("08003", e.getSQLState());
	}
}
