/*
 * Tests of the schema map built from server metadata. A table with every scalar type, three
 * collections, a tuple and a user type is created, and describe renders the map as text to compare
 * with EXPECTED. Collections become child tables keyed by the parent key plus element columns, and
 * frozen tuples and user types are flattened into suffixed columns. The map is also checked on the
 * 2.2 server's legacy schema tables and at V2, on same-named tables in neighbouring keyspaces with
 * nested and unknown types, on the type-info rows, and on the case rules of column lookup.
 */
package dratalix.cassandracloud.adapter.cassandra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.JDBCType;
import java.sql.Types;
import java.time.Duration;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import dratalix.cassandracloud.adapter.BaseStatement;
import dratalix.cassandracloud.adapter.ColumnSetBase;
import dratalix.cassandracloud.adapter.metadata.ColumnMetadata;
import dratalix.cassandracloud.adapter.metadata.MetadataSource;
import dratalix.cassandracloud.adapter.metadata.SchemaMetadata;
import dratalix.cassandracloud.adapter.metadata.TableMetadata;
import dratalix.cassandracloud.sql.SqlException;

class SchemaMapTest
{
	static final String KEYSPACE = "maptest";
	// In token order these come first and second of all keyspaces on the server.
	static final String[] NEIGHBOURS = { "maptest_b", "maptest_twin" };

	/**
	 * In alltypes the key columns come first and the rest follow alphabetically. inet maps to
	 * VARCHAR, uuid and timeuuid to CHAR, and varint to DECIMAL. The list child adds items and
	 * current_list_index as keys 2 and 3, while the map child keys only keycol.
	 */
	static final String EXPECTED = String.join("\n",
			"alltypes",
			" id INTEGER key0", " ck VARCHAR key1", " a VARCHAR", " b BIGINT indexed", " bl LONGVARBINARY", " bo BOOLEAN",
			" d DECIMAL", " db DOUBLE", " dt DATE", " f REAL", " home_street VARCHAR", " home_zip INTEGER", " i VARCHAR",
			" pair_1 INTEGER", " pair_2 VARCHAR", " si SMALLINT", " t TIMESTAMP", " ti TINYINT", " tm TIME", " tu CHAR",
			" u CHAR", " v DECIMAL",
			"alltypes_items child of alltypes",
			" alltypes_id INTEGER key0", " alltypes_ck VARCHAR key1", " items INTEGER key2", " current_list_index INTEGER key3",
			"alltypes_props child of alltypes",
			" alltypes_id INTEGER key0", " alltypes_ck VARCHAR key1", " keycol VARCHAR key2", " valuecol INTEGER",
			"alltypes_tags child of alltypes",
			" alltypes_id INTEGER key0", " alltypes_ck VARCHAR key1", " tags VARCHAR key2") + "\n";

	/**
	 * IF NOT EXISTS lets several tests and repeated runs call this on one server, and the keyspace
	 * is dropped once after all tests.
	 */
	static void createTable(CassandraSession session)
	{
		session.executeRaw("CREATE KEYSPACE IF NOT EXISTS " + KEYSPACE + " WITH replication = {'class': 'SimpleStrategy', 'replication_factor': 1}");
		session.executeRaw("CREATE TYPE IF NOT EXISTS " + KEYSPACE + ".addr (street text, zip int)");
		session.executeRaw("CREATE TABLE IF NOT EXISTS " + KEYSPACE + ".alltypes (id int, ck text, a ascii, b bigint, bl blob, bo boolean,"
				+ " d decimal, db double, f float, i inet, t timestamp, u uuid, tu timeuuid, v varint, dt date, tm time, si smallint,"
				+ " ti tinyint, tags set<text>, items list<int>, props map<text,int>, pair frozen<tuple<int,text>>, home frozen<addr>,"
				+ " PRIMARY KEY (id, ck))");
		session.executeRaw("CREATE INDEX IF NOT EXISTS ON " + KEYSPACE + ".alltypes (b)");
	}

	@AfterAll
	static void dropKeyspace()
	{
		TestServers.dropKeyspace(KEYSPACE);
	}

	static CassandraMetadata loadMap(CassandraSession session)
	{
		// A new map object is built and initialized on each call.
		CassandraMetadata map = (CassandraMetadata) ((CassandraAdapter) session.getFactory())
				.createMetadataConnection(session.getMetadataHolder(), session.getFactory().getDatabase(""));
		map.initialize(session);
		return map;
	}

	static SchemaMetadata schema(CassandraMetadata map, String name)
	{
		// The search is linear and matches names exactly. It returns null when nothing matches,
		// which makes describe throw NullPointerException.
		for (SchemaMetadata schema : map.getSchemas())
			if (schema.getName().equals(name))
				return schema;
		return null;
	}

	// One line per table (with its parent) and per column (SQL type, key ordinal, index mark).
	static String describe(CassandraMetadata map, String keyspace)
	{
		StringBuilder text = new StringBuilder();
		for (TableMetadata table : schema(map, keyspace).getTables())
		{
			text.append(table.getName());
			if (null != ((CassandraTable) table).getParentObjectName())
				text.append(" child of ").append(((CassandraTable) table).getParentObjectName());
			text.append('\n');
			for (ColumnMetadata column : table.getColumns())
			{
				// JDBCType.valueOf throws IllegalArgumentException for a type code with no
				// JDBCType, and that fails the test.
				text.append(' ').append(column.getName()).append(' ').append(JDBCType.valueOf(map.getColumnType(column.getDataType())).getName());
				// A key ordinal of -1 marks a non-key column.
				if (column.getKeyOrdinal() > -1)
					text.append(" key").append(column.getKeyOrdinal());
				if (((CassandraColumn) column).isIndexed)
					text.append(" indexed");
				text.append('\n');
			}
		}
		return text.toString();
	}

	@Test
	void mapsTablesCollectionsTuplesAndUserTypes()
	{
		CassandraSession session = TestServers.connect(TestServers.server311("keyspacename=system"));
		createTable(session);
		CassandraSession inKeyspace = TestServers.connect(TestServers.server311("keyspacename=" + KEYSPACE));
		CassandraMetadata map = loadMap(inKeyspace);
		assertEquals(EXPECTED, describe(map, KEYSPACE));
		// The keyspace named in the connect string is a root schema, and system is not.
		assertTrue(schema(map, KEYSPACE).isRoot());
		assertTrue(!schema(map, "system").isRoot());
		inKeyspace.close();
		session.close();
	}

	@Test
	void mapsTheSameTableFromTheLegacySchemaTables()
	{
		// V4 is requested on the 2.2 server. With schemaAvailable false, the map must still equal
		// EXPECTED.
		CassandraSession session = TestServers.connect(TestServers.server22("keyspacename=system;protocolversion=V4"));
		createTable(session);
		assertTrue(!session.schemaAvailable);
		assertEquals(EXPECTED, describe(loadMap(session), KEYSPACE));
		session.close();
		// Protocol V2 has no tuple, date, time, smallint or tinyint type: those columns are dropped.
		CassandraSession v2 = TestServers.connect(TestServers.server22("keyspacename=system"));
		// The pattern drops whole column lines, so for example " dt DATE\n" disappears while the
		// other lines stay.
		assertEquals(EXPECTED.replaceAll(" (pair_1|pair_2|dt|tm|si|ti) [A-Z]+\n", ""), describe(loadMap(v2), KEYSPACE));
		v2.close();
	}

	@Test
	void mapsSameNamedTablesOfNeighbouringKeyspacesAndNestedUserTypes()
	{
		CassandraSession session = TestServers.connect(TestServers.server311("keyspacename=system"));
		for (String keyspace : NEIGHBOURS)
		{
			// Both keyspaces get identical types and an identically named table t, so each must be
			// mapped on its own.
			session.executeRaw("CREATE KEYSPACE IF NOT EXISTS " + keyspace + " WITH replication = {'class': 'SimpleStrategy', 'replication_factor': 1}");
			session.executeRaw("CREATE TYPE IF NOT EXISTS " + keyspace + ".addr (street text, zip int)");
			// abode, the first type row read, has a field of the user type addr.
			session.executeRaw("CREATE TYPE IF NOT EXISTS " + keyspace + ".abode (home frozen<addr>)");
			session.executeRaw("CREATE TYPE IF NOT EXISTS " + keyspace + ".\"mixT\" (n int)");
			session.executeRaw("CREATE TYPE IF NOT EXISTS " + keyspace + ".mixed (x frozen<\"mixT\">)");
			session.executeRaw("CREATE TYPE IF NOT EXISTS " + keyspace + ".span (d duration, n int)");
			// The resulting table t has a static column, a bare duration column du, nested frozen
			// user types and a map.
			session.executeRaw("CREATE TABLE IF NOT EXISTS " + keyspace + ".t (id int, ck int, s int static, du duration, place frozen<abode>,"
					+ " mx frozen<mixed>, sp frozen<span>, m map<text,int>, PRIMARY KEY (id, ck))");
		}
		// A type field of no known type (span.d) must not keep the load going round for ever. The
		// keyspaces go at once, so that no later load meets them.
		try
		{
			CassandraMetadata map = loadMap(session);
			// In the expected text, place and mx, whose user types nest other user types, become
			// LONGVARCHAR. sp keeps only sp_n. du does not appear, and m becomes the child table
			// t_m.
			String expected = "t\n id INTEGER key0\n ck INTEGER key1\n mx LONGVARCHAR\n place LONGVARCHAR\n s INTEGER\n sp_n INTEGER\n"
					+ "t_m child of t\n t_id INTEGER key0\n t_ck INTEGER key1\n keycol VARCHAR key2\n valuecol INTEGER\n";
			// The first describe loads the map.
			assertEquals(expected, assertTimeoutPreemptively(Duration.ofSeconds(60), () -> describe(map, NEIGHBOURS[0])));
			assertEquals(expected, describe(map, NEIGHBOURS[1]));
		}
		finally
		{
			for (String keyspace : NEIGHBOURS)
				TestServers.dropKeyspace(keyspace);
		}
		session.close();
	}

	@Test
	void typeInfoRows()
	{
		CassandraSession session = TestServers.connect(TestServers.server311("keyspacename=system"));
		CassandraMetadata map = loadMap(session);
		// The map exposes 24 type-info rows. Rows 2, 6, 14 and 22 are probed, and row 14 has a
		// null precision.
		assertEquals(24, map.getColumnCount());
		assertEquals("BIGINT", map.getColumnName(2));
		assertEquals(Types.BIGINT, map.getColumnType(2));
		assertEquals("DECIMAL", map.getColumnName(6));
		assertEquals(Types.DECIMAL, map.getColumnType(6));
		assertEquals(0, map.getPrecision(6));
		assertEquals(10, map.getScale(6));
		assertEquals(Types.TIME, map.getColumnType(22));
		assertEquals(9, map.getScale(22));
		assertNull(map.getPrecision(14));
		session.close();
	}

	private static BaseStatement column(CassandraAdapter adapter, String name)
	{
		BaseStatement column = adapter.createParser();
		column.setName(name);
		return column;
	}

	@Test
	void columnSetFindsColumnsByNameExactlyOrIgnoringCase()
	{
		CassandraAdapter adapter = new CassandraAdapter("test");
		// The set is backed by a MetadataSource with a null table.
		ColumnSetBase set = adapter.createCursor(new MetadataSource(null));
		BaseStatement id = column(adapter, "Id");
		BaseStatement name = column(adapter, "name");
		set.addColumn(id);
		set.addColumn(name);
		assertSame(name, set.getColumn(1));
		assertEquals(1, set.findColumnIndex("name"));
		// With false the name must match exactly, and with true case is ignored. A missing name
		// gives null in both modes.
		assertSame(id, set.findColumn("Id", false));
		assertSame(id, set.findColumn("ID", true));
		assertNull(set.findColumn("missing", true));
		assertNull(set.findColumn("missing", false));
		// findColumnIndex matches exactly, so "id" does not find "Id" and SqlException 421 is
		// thrown, where findColumn returns null.
		SqlException missing = assertThrows(SqlException.class, () -> set.findColumnIndex("id"));
		assertEquals(421, missing.getErrorCode());
	}
}
