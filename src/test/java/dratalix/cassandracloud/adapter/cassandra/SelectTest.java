/*
 * Integration tests that build a keyspace on live Cassandra servers, write rows with raw CQL and
 * read them back through the adapter's query nodes and row cursors. The servers are 3.11 on
 * protocol v4 or v3 and 2.2 on v2. prepare sets up the keyspace from a session on system, then
 * opens a second session on the new keyspace with its schema map loaded. table looks up a table's
 * metadata in that map, node builds an all-column query node with an optional filter, and rows
 * drains a cursor into lists of values. The tests check the value types and column order the
 * cursor returns, how collections, tuples and user types become tables and columns, which
 * conditions reach the CQL text, skip and take, and server errors; the keyspace is dropped on both
 * servers after the last test.
 */
package dratalix.cassandracloud.adapter.cassandra;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import dratalix.cassandracloud.adapter.ColumnDescriptor;
import dratalix.cassandracloud.adapter.RowCursor;
import dratalix.cassandracloud.adapter.metadata.ColumnMetadata;
import dratalix.cassandracloud.adapter.metadata.ColumnRef;
import dratalix.cassandracloud.adapter.metadata.MetadataSource;
import dratalix.cassandracloud.adapter.metadata.TableMetadata;
import dratalix.cassandracloud.adapter.query.Column;
import dratalix.cassandracloud.adapter.query.Comparison;
import dratalix.cassandracloud.adapter.query.ConditionList;
import dratalix.cassandracloud.adapter.query.InList;
import dratalix.cassandracloud.adapter.query.QueryFilter;
import dratalix.cassandracloud.adapter.query.QueryResult;
import dratalix.cassandracloud.sql.DriverException;
import dratalix.cassandracloud.sql.types.BinaryData;
import dratalix.cassandracloud.sql.types.TimeValue;
import dratalix.cassandracloud.sql.types.TimestampValue;

class SelectTest
{
	/**
	 * Every test uses this one keyspace name; prepare drops and recreates it, so each test starts
	 * from an empty keyspace on the server it names.
	 */
	static final String KEYSPACE = "selecttest";

	/**
	 * One column per scalar CQL type; id and ck form the primary key and come first in a row, and
	 * the regular columns follow in name order, so tu, txt and u sit at indexes 11, 12 and 13.
	 */
	static final String SCALARS = "CREATE TABLE " + KEYSPACE + ".scalars (id int, ck int, a ascii, b bigint, bl blob, bo boolean,"
			+ " d decimal, db double, f float, i inet, t timestamp, u uuid, tu timeuuid, v varint, txt text, PRIMARY KEY (id, ck))";
	/**
	 * The decimal keeps a trailing zero (scale 4), the bigint is outside int range, and the
	 * timestamp lies before 1970 with milliseconds, so each checks a conversion edge.
	 */
	static final String SCALAR_ROW = "INSERT INTO " + KEYSPACE + ".scalars (id, ck, a, b, bl, bo, d, db, f, i, t, u, tu, v, txt) VALUES"
			+ " (1, 1, 'asc', -5000000000, 0xcafe00, true, -12.3450, -1.5, 2.25, '192.168.1.2', '1969-07-20 20:17:40.123+0000',"
			+ " 11111111-2222-3333-4444-555555555555, 50554d6e-29bb-11e5-b345-feff819cdc9f, 123456789012345678901234567890, 'It''s')";

	@AfterAll
	static void dropKeyspace()
	{
		TestServers.dropKeyspace(KEYSPACE);
	}

	// A fresh keyspace holding the given tables, then a session on it whose schema map is loaded.
	static CassandraSession prepare(String server, String keyspace, String... statements)
	{
		// The target keyspace may not exist yet, so setup connects to the system keyspace first.
		CassandraSession session = TestServers.connect(server + "keyspacename=system");
		session.executeRaw("DROP KEYSPACE IF EXISTS " + keyspace);
		session.executeRaw("CREATE KEYSPACE " + keyspace + " WITH replication = {'class': 'SimpleStrategy', 'replication_factor': 1}");
		for (String statement : statements)
			session.executeRaw(statement);
		// The setup session is closed and a new one opened on the keyspace, so the schema map
		// loaded in open already contains the tables created above.
		session.close();
		return open(server + "keyspacename=" + keyspace);
	}

	static CassandraSession open(String connectString)
	{
		CassandraSession session = TestServers.connect(connectString);
		((TestServers.Scope) session.getContext()).sql = "SELECT";
		session.getMetadataHolder().setMetadata(SchemaMapTest.loadMap(session));
		return session;
	}

	static TableMetadata table(CassandraSession session, String keyspace, String name)
	{
		// open stored this map, so the cast holds for sessions made by open or prepare.
		CassandraMetadata map = (CassandraMetadata) session.getMetadataHolder().getMetadata();
		for (TableMetadata table : SchemaMapTest.schema(map, keyspace).getTables())
			if (table.getName().equals(name))
				return table;
		// A missing table fails the test at once instead of giving null to the callers.
		throw new AssertionError("no table " + name);
	}

	// A query node selecting every column of the table.
	static QueryResult node(TableMetadata table, QueryFilter filter)
	{
		MetadataSource source = new MetadataSource(table);
		QueryResult node = new QueryResult(source);
		for (ColumnMetadata column : table.getColumns())
			node.columns.add(new ColumnRef(source, column));
		// A null filter leaves the generated CQL without a WHERE clause.
		node.setFilter(filter);
		return node;
	}

	static Column column(TableMetadata table, String name)
	{
		return new Column(new ColumnRef(new MetadataSource(table), table.getColumn(table.findColumnIndex(name))));
	}

	static List<List<Object>> rows(CassandraSession session, QueryResult node)
	{
		RowCursor cursor = session.execute(node, 0, false);
		List<List<Object>> rows = new ArrayList<List<Object>>();
		// Every column of each row is read by index, so the lists follow the node's column order:
		// keys first, then regular columns by name.
		while (cursor.next())
		{
			List<Object> row = new ArrayList<Object>();
			for (int i = 0; i < cursor.getColumnCount(); ++i)
				row.add(cursor.getValue(i));
			rows.add(row);
		}
		// The cursor is closed only after it is drained; an exception from next or getValue leaves
		// it open.
		cursor.close();
		return rows;
	}

	static List<List<Object>> select(CassandraSession session, String keyspace, String table)
	{
		// Shorthand used by most tests: every column, no filter, results in server order.
		return rows(session, node(table(session, keyspace, table), null));
	}

	private static void assertScalars(List<Object> row)
	{
		// ascii comes back as String and bigint as Long, since -5000000000 does not fit an int.
		assertEquals(Arrays.asList(1, 1, "asc", -5000000000L), row.subList(0, 4));
		// The blob is wrapped in BinaryData and keeps its trailing zero byte.
		assertArrayEquals(new byte[] { (byte) 0xca, (byte) 0xfe, 0 }, ((BinaryData) row.get(4)).getBytes());
		assertEquals(true, row.get(5));
		// BigDecimal.equals compares scale too, so this passes only if -12.3450 keeps all four
		// decimals; -12.345 would fail.
		assertEquals(new BigDecimal("-12.3450"), row.get(6));
		assertEquals(-1.5, row.get(7));
		// The float is compared through doubleValue, so any Number type passes; 2.25 is exact in
		// binary, so no rounding enters.
		assertEquals(2.25, ((Number) row.get(8)).doubleValue());
		TimestampValue t = (TimestampValue) row.get(10);
		// 1969-07-20 is 165 days before the epoch, 14256000 s; adding 20:17:40 (73060 s) gives
		// -14182940 s, and the 123 ms are kept as positive nanos.
		assertEquals(-14182940L, t.getSeconds());
		assertEquals(123000000, t.getNanos());
		// regular columns come in name order
		assertEquals("50554d6e-29bb-11e5-b345-feff819cdc9f", row.get(11));
		assertEquals("It's", row.get(12));
		assertEquals("11111111-2222-3333-4444-555555555555", row.get(13));
		assertEquals(new BigDecimal("123456789012345678901234567890"), row.get(14));
	}

	@Test
	void readsEveryScalarTypeOnVersion4()
	{
		CassandraSession session = prepare(TestServers.server311(""), KEYSPACE, SCALARS, SCALAR_ROW,
				"INSERT INTO " + KEYSPACE + ".scalars (id, ck, i) VALUES (2, 1, '::1')",
				"CREATE TABLE " + KEYSPACE + ".v4types (id int PRIMARY KEY, dt date, tm time, si smallint, ti tinyint)",
				"INSERT INTO " + KEYSPACE + ".v4types (id, dt, tm, si, ti) VALUES (1, '1960-02-03', '01:02:03.123456789', -7, 8)",
				"CREATE TABLE " + KEYSPACE + ".counts (id int PRIMARY KEY, n counter)",
				"UPDATE " + KEYSPACE + ".counts SET n = n + 5 WHERE id = 1");
		try
		{
			List<List<Object>> rows = select(session, KEYSPACE, "scalars");
			assertScalars(rows.get(0));
			assertEquals("192.168.1.2", rows.get(0).get(9));
			// The inserted ::1 comes back as all eight groups written out with leading zeros, not
			// in compressed form.
			assertEquals("0000:0000:0000:0000:0000:0000:0000:0001", rows.get(1).get(9));
			// The second row set only id, ck and i, so the ascii column reads as null.
			assertNull(rows.get(1).get(2));

			List<Object> v4 = select(session, KEYSPACE, "v4types").get(0);
			// 1960-02-03 is 3620 days before 1970-01-01 (3653 days for 1960 to 1969 minus 33),
			// times 86400 gives -312768000; the date reads as a timestamp at midnight.
			assertEquals(-312768000L, ((TimestampValue) v4.get(1)).getSeconds());
			assertEquals((short) -7, v4.get(2));
			assertEquals((byte) 8, v4.get(3));
			// 01:02:03 is 3723 s, and all nine digits of the fraction survive as nanos.
			assertEquals(3723, ((TimeValue) v4.get(4)).getSeconds());
			assertEquals(123456789, ((TimeValue) v4.get(4)).getNanos());
			// The counter, raised by 5 from no value, reads as a Long after the int key.
			assertEquals(Arrays.asList(1, 5L), select(session, KEYSPACE, "counts").get(0));
		}
		finally
		{
			// The finally block also closes the session when an assertion fails.
			session.executeRaw("DROP TABLE " + KEYSPACE + ".v4types");
			session.close();
		}
	}

	@Test
	void readsScalarsOnVersion3AndOnTheLegacyServerOnVersion2()
	{
		// The same scalar checks run over protocol v3 on 3.11 and v2 on the 2.2 server; prepare
		// rebuilds the keyspace on each server.
		for (String server : new String[] { TestServers.server311("protocolversion=V3;"), TestServers.server22("") })
		{
			CassandraSession session = prepare(server, KEYSPACE, SCALARS, SCALAR_ROW);
			assertScalars(select(session, KEYSPACE, "scalars").get(0));
			session.close();
		}
	}

	/**
	 * The list holds a duplicate (5, 6, 5) to show that list order and repeats survive, unlike the
	 * set.
	 */
	static final String COLLECTIONS = "CREATE TABLE " + KEYSPACE + ".colls (id int PRIMARY KEY, tags set<text>, items list<int>, props map<text,int>,"
			+ " stamps list<timestamp>)";
	static final String COLLECTION_ROW = "INSERT INTO " + KEYSPACE + ".colls (id, tags, items, props, stamps) VALUES (7, {'p','q'}, [5,6,5], {'k1':1,'k2':2},"
			+ " ['1969-07-20 20:17:40.123+0000', '2020-01-01 00:00:00.250+0000'])";

	@Test
	void readsCollectionsAsChildTablesOneRowPerElement()
	{
		for (String server : new String[] { TestServers.server311(""), TestServers.server22("") })
		{
			CassandraSession session = prepare(server, KEYSPACE, COLLECTIONS, COLLECTION_ROW);
			// Each collection becomes a child table named table_column; a set gives one row per
			// element holding the key and the element.
			assertEquals(Arrays.asList(Arrays.asList(7, "p"), Arrays.asList(7, "q")), select(session, KEYSPACE, "colls_tags"));
			// List rows also carry the element's position as a third column, 0 to 2, so both 5s
			// appear.
			assertEquals(Arrays.asList(Arrays.asList(7, 5, 0), Arrays.asList(7, 6, 1), Arrays.asList(7, 5, 2)),
					select(session, KEYSPACE, "colls_items"));
			// Map rows hold the key, then the map key and its value.
			assertEquals(Arrays.asList(Arrays.asList(7, "k1", 1), Arrays.asList(7, "k2", 2)), select(session, KEYSPACE, "colls_props"));
			// elements keep their milliseconds, also before 1970
			List<List<Object>> stamps = select(session, KEYSPACE, "colls_stamps");
			assertEquals(-14182940L, ((TimestampValue) stamps.get(0).get(1)).getSeconds());
			assertEquals(123000000, ((TimestampValue) stamps.get(0).get(1)).getNanos());
			// 2020-01-01 00:00 UTC is 1577836800 s, and the 250 ms become 250000000 nanos.
			assertEquals(1577836800L, ((TimestampValue) stamps.get(1).get(1)).getSeconds());
			assertEquals(250000000, ((TimestampValue) stamps.get(1).get(1)).getNanos());

			// a cursor over colls with colls_tags as its child node; neither the child nor a
			// cursor without child nodes has children
			QueryResult parent = node(table(session, KEYSPACE, "colls"), null);
			parent.addChild(node(table(session, KEYSPACE, "colls_tags"), null));
			// The cursor is cast to ColumnDescriptor to reach the child accessors that RowCursor
			// lacks.
			ColumnDescriptor cursor = (ColumnDescriptor) session.execute(parent, 0, false);
			assertEquals(1, cursor.getChildCount());
			assertEquals(0, cursor.getChild(0).getChildCount());
			cursor.close();
			ColumnDescriptor tags = (ColumnDescriptor) session.execute(node(table(session, KEYSPACE, "colls_tags"), null), 0, false);
			assertEquals(0, tags.getChildCount());
			tags.close();
			session.close();
		}
	}

	@Test
	void readsTupleAndUserTypeFieldsAsColumns()
	{
		// Each field of the frozen tuple and of the user type becomes its own column; home sorts
		// before pair, so street and zip come before the tuple's two fields.
		CassandraSession session = prepare(TestServers.server311(""), KEYSPACE,
				"CREATE TYPE " + KEYSPACE + ".addr (street text, zip int)",
				"CREATE TABLE " + KEYSPACE + ".composite (id int PRIMARY KEY, pair frozen<tuple<int,text>>, home frozen<addr>)",
				"INSERT INTO " + KEYSPACE + ".composite (id, pair, home) VALUES (1, (3, 'three'), {street: 'Main', zip: 99})",
				"INSERT INTO " + KEYSPACE + ".composite (id) VALUES (2)");
		// a null tuple or user type gives null fields, not those of the row read before
		assertEquals(Arrays.asList(Arrays.asList(1, "Main", 99, 3, "three"), Arrays.asList(2, null, null, null, null)),
				select(session, KEYSPACE, "composite"));
		session.close();
	}

	@Test
	void readsCollectionsNestedInACollectionAsText()
	{
		// Collections nested inside a collection are not split into child tables; the outer
		// collections appear as text columns of this table, in name order ll, mm, ms.
		CassandraSession session = prepare(TestServers.server311(""), KEYSPACE,
				"CREATE TABLE " + KEYSPACE + ".nested (id int PRIMARY KEY, ll list<frozen<list<int>>>, ms map<int,frozen<set<int>>>,"
						+ " mm map<int,frozen<map<int,int>>>)",
				"INSERT INTO " + KEYSPACE + ".nested (id, ll, ms, mm) VALUES (1, [[1, 2], []], {1: {}, 2: {3}}, {1: {}, 2: {3: 4}})");
		// empty inner collections are closed like the others
		assertEquals(Arrays.asList(Arrays.asList(1, "[[1, 2], []]", "{1: {}, 2: {3: 4}}", "{1: {}, 2: {3}}")), select(session, KEYSPACE, "nested"));
		session.close();
	}

	/**
	 * p is the partition key, c the clustering key, x gets a secondary index in one test, and y
	 * stays unindexed.
	 */
	static final String KEYED = "CREATE TABLE " + KEYSPACE + ".keyed (p int, c int, x int, y int, PRIMARY KEY (p, c))";

	/**
	 * Reads column 1, the clustering key c, from every row.
	 */
	private static List<Integer> clusterKeys(CassandraSession session, QueryResult node)
	{
		List<Integer> keys = new ArrayList<Integer>();
		for (List<Object> row : rows(session, node))
			keys.add((Integer) row.get(1));
		return keys;
	}

	@Test
	void sendsConditionsOnKeysAndIndexedColumnsOnly()
	{
		CassandraSession session = prepare(TestServers.server311("nativefetchsize=2;"), KEYSPACE, KEYED,
				"CREATE INDEX ON " + KEYSPACE + ".keyed (x)");
		for (int p = 1; p <= 2; ++p)
			for (int c = 1; c <= 5; ++c)
				session.executeRaw("INSERT INTO " + KEYSPACE + ".keyed (p, c, x, y) VALUES (" + p + ", " + c + ", " + (c % 2) + ", " + c + ")");
		TableMetadata keyed = table(session, KEYSPACE, "keyed");

		// Code 21 renders as = in the CQL below, and ALLOW FILTERING is appended with the WHERE
		// clause in each case shown here.
		QueryResult byPartition = node(keyed, new Comparison(column(keyed, "p"), 21, 2));
		assertEquals("SELECT \"p\", \"c\", \"x\", \"y\" FROM \"selecttest\".\"keyed\" WHERE \"p\" = 2 ALLOW FILTERING", session.toCql(byPartition));
		assertEquals(Arrays.asList(1, 2, 3, 4, 5), clusterKeys(session, byPartition));

		QueryResult in = node(keyed, new InList(column(keyed, "p"), new Object[] { 2 }));
		assertEquals("SELECT \"p\", \"c\", \"x\", \"y\" FROM \"selecttest\".\"keyed\" WHERE \"p\" IN (2) ALLOW FILTERING", session.toCql(in));
		// IN (2) selects the five rows of partition 2.
		assertEquals(5, rows(session, in).size());

		// an empty IN list and a null value are not sent
		QueryResult emptyIn = node(keyed, new InList(column(keyed, "p"), new Object[0]));
		assertEquals("SELECT \"p\", \"c\", \"x\", \"y\" FROM \"selecttest\".\"keyed\"", session.toCql(emptyIn));
		// With nothing sent, all ten rows of both partitions come back.
		assertEquals(10, rows(session, emptyIn).size());
		QueryResult nullKey = node(keyed, new ConditionList(new Comparison(column(keyed, "p"), 21, 1), new Comparison(column(keyed, "c"), 21, null)));
		// The null comparison on c is dropped while p = 1 is still sent, so partition 1's five
		// rows return.
		assertEquals("SELECT \"p\", \"c\", \"x\", \"y\" FROM \"selecttest\".\"keyed\" WHERE \"p\" = 1 ALLOW FILTERING", session.toCql(nullKey));
		assertEquals(5, rows(session, nullKey).size());

		QueryResult range = node(keyed, new ConditionList(new Comparison(column(keyed, "p"), 21, 1), new Comparison(column(keyed, "c"), 23, 3)));
		// With p = 1 and code 23 against 3 on the clustering key, only c = 4 and 5 of 1 to 5
		// remain.
		assertEquals(Arrays.asList(4, 5), clusterKeys(session, range));

		QueryResult indexed = node(keyed, new ConditionList(new Comparison(column(keyed, "x"), 21, 0)));
		// The indexed x = 0 condition is sent and matches the four rows counted above.
		assertEquals(4, rows(session, indexed).size());

		QueryResult plain = node(keyed, new ConditionList(new Comparison(column(keyed, "y"), 21, 3)));
		// y is neither a key nor indexed, so no WHERE is generated; the CQL text serves as the
		// failure message.
		assertTrue(!session.toCql(plain).contains("WHERE"), session.toCql(plain));
		session.close();
	}

	@Test
	void skipsTakesAndReadsEveryPage()
	{
		CassandraSession session = prepare(TestServers.server311("nativefetchsize=2;"), KEYSPACE, KEYED);
		for (int c = 1; c <= 5; ++c)
			session.executeRaw("INSERT INTO " + KEYSPACE + ".keyed (p, c) VALUES (1, " + c + ")");
		TableMetadata keyed = table(session, KEYSPACE, "keyed");
		assertEquals(Arrays.asList(1, 2, 3, 4, 5), clusterKeys(session, node(keyed, null)));

		QueryResult limited = node(keyed, null);
		// Skipping 1 and taking 3 of the keys 1 to 5 leaves 2, 3 and 4.
		session.setLimit(limited, 1, 3);
		assertEquals(Arrays.asList(2, 3, 4), clusterKeys(session, limited));
		session.close();
	}

	@Test
	void reportsTheServersErrorForADroppedTable()
	{
		CassandraSession session = prepare(TestServers.server311(""), KEYSPACE, KEYED);
		// The metadata is read while the table exists, so the node still names it after the drop.
		TableMetadata keyed = table(session, KEYSPACE, "keyed");
		session.executeRaw("DROP TABLE " + KEYSPACE + ".keyed");
		// The query reaches the server, and its error text is carried in the DriverException
		// message.
		DriverException e = assertThrows(DriverException.class, () -> rows(session, node(keyed, null)));
		assertTrue(e.getMessage().contains("unconfigured table keyed"), e.getMessage());
		session.close();
	}
}
