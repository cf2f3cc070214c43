/*
 * Connection tests using Kerberos authentication. The host, port and configuration directory come
 * from system properties, with local defaults. Before any test runs, the JVM-wide krb5 and JAAS
 * configuration properties are pointed at files in that directory, so they are in place before any
 * login reads them. One test logs in and checks the server version; the other names an unknown
 * login configuration and expects the login failure with SQLState 08001.
 */
package dratalix.cassandracloud.adapter.cassandra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import dratalix.cassandracloud.sql.DriverException;

/**
 * Against the Kerberos stand-ins (stubs/start.sh): a KDC and a server whose authenticator does
 * the GSSAPI server side.
 */
class KerberosTest
{
	static final String HOST = System.getProperty("cassandra.kerberos.host", "localhost");
	static final String PORT = System.getProperty("cassandra.kerberos.port", "9242");
	static final String DIR = System.getProperty("cassandra.kerberos.dir", "servers/run/kerberos");

	@BeforeAll
	static void configureKerberos()
	{
		System.setProperty("java.security.krb5.conf", DIR + "/krb5.conf");
		System.setProperty("java.security.auth.login.config", DIR + "/jaas.conf");
	}

	private static String server(String extra)
	{
		// extra goes after keyspacename, so a test can add options such as loginConfigName.
		return "servername=" + HOST + ";portnumber=" + PORT + ";authenticationmethod=kerberos;keyspacename=system;" + extra;
	}

	@Test
	void logsInWithTheClientsKeytabAndRunsAQuery()
	{
		// the open reads release_version from system.local on the authenticated channel
		CassandraSession session = TestServers.connect(server(""));
		assertEquals("3.11.19", session.getCurrentId());
		session.close();
	}

	@Test
	void anUnknownPrincipalFailsWithTheLoginError()
	{
		DriverException e = assertThrows(DriverException.class, () -> TestServers.connect(server("loginConfigName=UNKNOWN_PRINCIPAL")));
		assertEquals("08001", e.getSQLState());
		assertTrue(e.getMessage().startsWith("Kerberos login failed"), e.getMessage());
	}
}
