/*
 * Tests for running CQL text through the session's first native command. Each run clears the
 * commands recorded in the test scope and then executes, so a test can check whether a schema
 * refresh was issued. CREATE or ALTER followed by whitespace, in any case and after leading
 * spaces, leads to one refresh; a comment in place of the whitespace leads to none. A trailing
 * boolean parameter suppresses (false) or forces (true) the refresh. The tests also check the
 * STATUS result cursor, that bad CQL carries the server's message, and that rejectReadOnly refuses
 * only SELECT and LIST.
 */
package dratalix.cassandracloud.adapter.cassandra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import dratalix.cassandracloud.adapter.ConnectionHandle;
import dratalix.cassandracloud.adapter.metadata.NativeOperationDef;
import dratalix.cassandracloud.sql.DriverException;

class NativeTest
{
	static final String KEYSPACE = "nativetest";
	static CassandraSession session;
	static NativeOperationDef execNative;

	@BeforeAll
	static void connect()
	{
		session = SelectTest.prepare(TestServers.server311(""), KEYSPACE);
		execNative = session.getNativeCommands()[0];
	}

	@AfterAll
	static void drop()
	{
		session.executeRaw("DROP KEYSPACE " + KEYSPACE);
		session.close();
	}

	private static List<String> commands()
	{
		return ((TestServers.Scope) session.getContext()).commands;
	}

	private static ConnectionHandle run(Object... parameters)
	{
		// Clearing first means commands() afterwards shows only what this one call recorded.
		commands().clear();
		return session.executeNative(execNative, null, parameters);
	}

	@Test
	void createRefreshesTheSchemaMapAndReturnsStatusOk()
	{
		assertThrows(AssertionError.class, () -> SelectTest.table(session, KEYSPACE, "made"));
		ConnectionHandle result = run("CREATE TABLE " + KEYSPACE + ".made (id int PRIMARY KEY, v text)");
		assertEquals("STATUS", result.getColumnName(0));
		assertTrue(result.next());
		assertEquals("ok", result.getObject(0));
		assertTrue(!result.next());
		assertEquals(Arrays.asList("refresh schema CASSANDRA"), commands());
		SelectTest.table(session, KEYSPACE, "made"); // fails when the table is absent

		run("INSERT INTO " + KEYSPACE + ".made (id, v) VALUES (1, 'one')");
		assertTrue(commands().isEmpty());
		assertEquals(Arrays.asList(Arrays.asList(1, "one")), SelectTest.select(session, KEYSPACE, "made"));

		// statements longer than the 64 KiB send buffer, ending at and around a 4 KiB step of its growth
		for (int length = 69610; length < 69625; ++length)
		{
			// Each statement is padded with x inside the string literal so that its total length
			// is exactly length. Dropping "')" and adding it back after the text keeps the sum
			// insert.length() - 2 + (length - insert.length()) + 2 = length. The 15 lengths plus
			// row 1 give the 16 rows checked below.
			String insert = "INSERT INTO " + KEYSPACE + ".made (id, v) VALUES (" + length + ", '')";
			char[] text = new char[length - insert.length()];
			Arrays.fill(text, 'x');
			run(insert.substring(0, insert.length() - 2) + new String(text) + "')");
		}
		assertEquals(16, SelectTest.select(session, KEYSPACE, "made").size());
	}

	@Test
	void refreshesAfterDropAlterCreateFollowedBySpaceOrWhenAsked()
	{
		run("  create table " + KEYSPACE + ".lower (id int PRIMARY KEY)");
		assertEquals(1, commands().size());
		run("alter\ttable " + KEYSPACE + ".lower ADD v int");
		assertEquals(1, commands().size());
		// A comment between CREATE and TABLE is not whitespace, so no refresh is recorded.
		run("CREATE/**/TABLE " + KEYSPACE + ".x (id int PRIMARY KEY)");
		assertTrue(commands().isEmpty());
		// false suppresses the refresh a DROP would otherwise get, and true forces one after the
		// INSERT below.
		run("DROP TABLE " + KEYSPACE + ".lower", false);
		assertTrue(commands().isEmpty());
		run("INSERT INTO " + KEYSPACE + ".x (id) VALUES (2)", true);
		assertEquals(1, commands().size());
	}

	@Test
	void badCqlCarriesTheServersMessage()
	{
		DriverException e = assertThrows(DriverException.class, () -> run("SELEC nothing"));
		assertTrue(e.getMessage().contains("no viable alternative"), e.getMessage());
	}

	@Test
	void rejectsSelectAndListOnly()
	{
		// Matching ignores case: "select" and "List" are both refused, with the keyword
		// upper-cased in the message and error code 9555 for SELECT. UPDATE returns without an
		// exception.
		DriverException select = assertThrows(DriverException.class, () -> session.rejectReadOnly("select"));
		assertEquals(9555, select.getErrorCode());
		assertTrue(select.getMessage().contains("SELECT"), select.getMessage());
		assertTrue(assertThrows(DriverException.class, () -> session.rejectReadOnly("List")).getMessage().contains("LIST"));
		session.rejectReadOnly("UPDATE");
	}
}
