/*
 * Tests that pass Mutation objects to executeBatch against one keyspace created for the whole
 * class. They cover plain tables, the child tables that expose set, list and map elements, and
 * columns flattened from tuples and user types. mutation resolves column names in the session's
 * table metadata and takes the first keyCount of them as keys, and the results are read back
 * through SelectTest. The shared session is opened before all tests and the keyspace is dropped
 * after them, so tests keep apart by using different ids or tables.
 */
package dratalix.cassandracloud.adapter.cassandra;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import dratalix.cassandracloud.adapter.Mutation;
import dratalix.cassandracloud.adapter.metadata.ColumnRef;
import dratalix.cassandracloud.adapter.metadata.MetadataSource;
import dratalix.cassandracloud.adapter.metadata.TableMetadata;
import dratalix.cassandracloud.adapter.query.Comparison;
import dratalix.cassandracloud.sql.DriverException;
import dratalix.cassandracloud.sql.types.BinaryData;
import dratalix.cassandracloud.sql.types.DateValue;
import dratalix.cassandracloud.sql.types.TimeValue;
import dratalix.cassandracloud.sql.types.TimestampValue;

class MutationTest
{
	static final String KEYSPACE = "mutationtest";
	static CassandraSession session;

	@BeforeAll
	static void connect()
	{
		// With decimalscale=2, a decimal written as 1.23456 reads back as 1.23, as
		// writesValuesAsCqlLiterals checks.
		session = SelectTest.prepare(TestServers.server311("decimalscale=2;"), KEYSPACE,
				"CREATE TYPE " + KEYSPACE + ".addr (street text, zip int)",
				"CREATE TABLE " + KEYSPACE + ".rows (id int, ck int, txt text, bl blob, d decimal, db double, t timestamp, PRIMARY KEY (id, ck))",
				"CREATE TABLE " + KEYSPACE + ".colls (id int PRIMARY KEY, tags set<text>, items list<int>, props map<text,int>)",
				"CREATE TABLE " + KEYSPACE + ".composite (id int PRIMARY KEY, pair frozen<tuple<int,text>>, home frozen<addr>)",
				"CREATE TABLE " + KEYSPACE + ".dated (id int PRIMARY KEY, days map<date,int>, times map<time,int>, stamps map<timestamp,int>)",
				"CREATE TABLE " + KEYSPACE + ".tuplekeyed (pair frozen<tuple<int,text>> PRIMARY KEY, home frozen<addr>, two frozen<tuple<int,int>>, x int)");
	}

	@AfterAll
	static void drop()
	{
		session.executeRaw("DROP KEYSPACE " + KEYSPACE);
		session.close();
	}

	// A mutation of the named columns; the first keyCount of them identify the rows.
	static Mutation mutation(String table, int operation, int keyCount, String[] columns, Object[][] rows, Object[][] oldRows)
	{
		// rows and oldRows are positional arrays matching columns. oldRows gives the values before
		// an UPDATE and is null where a test passes none.
		TableMetadata target = SelectTest.table(session, KEYSPACE, table);
		Mutation mutation = new Mutation();
		mutation.target = new MetadataSource(target);
		mutation.operation = operation;
		mutation.columns = new ColumnRef[columns.length];
		for (int i = 0; i < columns.length; ++i)
			mutation.columns[i] = new ColumnRef(mutation.target, target.getColumn(target.findColumnIndex(columns[i])));
		// With keyCount 0, as for the inserts here, keys is an empty array. With 2, keys are the
		// first two column refs.
		mutation.keys = Arrays.copyOf(mutation.columns, keyCount);
		mutation.rows = rows;
		mutation.oldRows = oldRows;
		return mutation;
	}

	static List<List<Object>> select(String table)
	{
		return SelectTest.select(session, KEYSPACE, table);
	}

	// The rows of one partition of table rows.
	static List<List<Object>> partition(int id)
	{
		TableMetadata rows = SelectTest.table(session, KEYSPACE, "rows");
		// Filters table rows to one partition with a Comparison node on the id column.
		return SelectTest.rows(session, SelectTest.node(rows, new Comparison(SelectTest.column(rows, "id"), 21, id)));
	}

	@Test
	void insertsUpdatesAndDeletesRows()
	{
		String[] columns = { "id", "ck", "txt", "db" };
		Integer one = 1;
		Integer two = 2;
		// executeBatch is expected to return the number of rows written, 2 here.
		assertEquals(2, session.executeBatch(mutation("rows", Mutation.INSERT, 0, columns,
				new Object[][] { { one, one, "a", 1.5 }, { one, two, "b", 2.5 } }, null)));
		// columns: id, ck, bl, d, db, t, txt
		assertEquals(Arrays.asList(Arrays.asList(1, 1, null, null, 1.5, null, "a"), Arrays.asList(1, 2, null, null, 2.5, null, "b")),
				partition(1));

		// keyCount 2 makes id and ck identify the row, and oldRows carries the txt value before
		// the change.
		session.executeBatch(mutation("rows", Mutation.UPDATE, 2, new String[] { "id", "ck", "txt" },
				new Object[][] { { one, two, "changed" } }, new Object[][] { { one, two, "b" } }));
		// Index 6 is txt in the column order noted above, and row 1 is the ck 2 row.
		assertEquals("changed", partition(1).get(1).get(6));

		// Deleting (1, 1) leaves only the ck 2 row in partition 1.
		session.executeBatch(mutation("rows", Mutation.DELETE, 2, new String[] { "id", "ck" }, new Object[][] { { one, one } }, null));
		assertEquals(1, partition(1).size());
	}

	@Test
	void writesValuesAsCqlLiterals()
	{
		Integer three = 3;
		// The values cover a quote inside text, bytes including a negative one, a decimal longer
		// than the scale, a negative double and a timestamp with nanoseconds.
		session.executeBatch(mutation("rows", Mutation.INSERT, 0, new String[] { "id", "ck", "txt", "bl", "d", "db", "t" },
				new Object[][] { { three, three, "it's", new BinaryData(new byte[] { -1, 0, 16 }, false), new BigDecimal("1.23456"), -0.125,
						new TimestampValue(1500000000L, 250000000) } }, null));
		List<Object> row = partition(3).get(0);
		assertArrayEquals(new byte[] { -1, 0, 16 }, ((BinaryData) row.get(2)).getBytes());
		assertEquals(new BigDecimal("1.23"), row.get(3));
		assertEquals(-0.125, row.get(4));
		assertEquals(1500000000L, ((TimestampValue) row.get(5)).getSeconds());
		assertEquals(250000000, ((TimestampValue) row.get(5)).getNanos());
		assertEquals("it's", row.get(6));

		// a default locale with a decimal comma does not change the literals
		Integer five = 5;
		// The default locale is saved and restored in finally, so a failure cannot leave later
		// tests running under GERMANY.
		Locale locale = Locale.getDefault();
		try
		{
			Locale.setDefault(Locale.GERMANY);
			session.executeBatch(mutation("rows", Mutation.INSERT, 0, new String[] { "id", "ck", "db" }, new Object[][] { { five, five, 2.5 } }, null));
		}
		finally
		{
			Locale.setDefault(locale);
		}
		// The double must read back as 2.5, which shows its literal kept a decimal point under
		// GERMANY.
		assertEquals(2.5, partition(5).get(0).get(4));
	}

	@Test
	void insertsTupleAndUserTypeColumns()
	{
		// columns: pair_1, pair_2 (the key), home_street, home_zip, two_1, two_2, x
		session.executeBatch(mutation("tuplekeyed", Mutation.INSERT, 0, new String[] { "pair_1", "pair_2", "home_street", "home_zip", "x" },
				new Object[][] { { 1, "one", "Main", 10, 7 } }, null));
		// Rows that give only some flattened fields leave the others null. Here row 2 has no
		// two_1, two_2 or x.
		session.executeBatch(mutation("tuplekeyed", Mutation.INSERT, 0, new String[] { "pair_1", "pair_2", "home_street", "home_zip" },
				new Object[][] { { 2, "two", "Side", 20 } }, null));
		session.executeBatch(mutation("tuplekeyed", Mutation.INSERT, 0, new String[] { "pair_1", "pair_2", "two_1", "two_2" },
				new Object[][] { { 3, "three", 30, 31 } }, null));
		List<List<Object>> rows = select("tuplekeyed");
		// Sorting on pair_1 makes the comparison independent of the server's partition order.
		rows.sort((a, b) -> (Integer) a.get(0) - (Integer) b.get(0));
		assertEquals(Arrays.asList(Arrays.asList(1, "one", "Main", 10, null, null, 7), Arrays.asList(2, "two", "Side", 20, null, null, null),
				Arrays.asList(3, "three", null, null, 30, 31, null)), rows);
	}

	@Test
	void changingAKeyColumnIsRefused()
	{
		// ck is a key column and the update moves it from 6 to 5, so the batch must fail with
		// error code 11010.
		DriverException e = assertThrows(DriverException.class, () -> session.executeBatch(mutation("rows", Mutation.UPDATE, 2,
				new String[] { "id", "ck", "txt" }, new Object[][] { { 1, 5, "x" } }, new Object[][] { { 1, 6, "x" } })));
		assertEquals(11010, e.getErrorCode());
	}

	@Test
	void changesElementsOfSetListAndMapChildTables()
	{
		Integer id = 9;
		// A raw insert sets up row 9. Each child table then has colls_id as its key column and one
		// row per element.
		session.executeRaw("INSERT INTO " + KEYSPACE + ".colls (id, tags, items, props) VALUES (9, {'a'}, [1, 2, 3], {'k': 1})");
		session.executeBatch(mutation("colls_tags", Mutation.INSERT, 1, new String[] { "colls_id", "tags" }, new Object[][] { { id, "b" } }, null));
		// After adding b and deleting a, only b is left.
		session.executeBatch(mutation("colls_tags", Mutation.DELETE, 1, new String[] { "colls_id", "tags" }, new Object[][] { { id, "a" } }, null));
		// an element set to the value it has stays
		session.executeBatch(mutation("colls_tags", Mutation.UPDATE, 1, new String[] { "colls_id", "tags" }, new Object[][] { { id, "b" } },
				new Object[][] { { id, "b" } }));
		assertEquals(Arrays.asList(Arrays.asList(9, "b")), select("colls_tags"));

		String[] list = { "colls_id", "items", "current_list_index" };
		// New list rows get a null current_list_index and are appended after [1, 2, 3], making [1,
		// 2, 3, 4, 5].
		session.executeBatch(mutation("colls_items", Mutation.INSERT, 1, list, new Object[][] { { id, 4, null }, { id, 5, null } }, null));
		// Replacing the element at index 1 (value 2) with 20 removes 2 and appends 20, giving [1,
		// 3, 4, 5, 20]. Deleting index 0 then leaves [3, 4, 5, 20], renumbered from 0 to 3.
		session.executeBatch(mutation("colls_items", Mutation.UPDATE, 1, list, new Object[][] { { id, 20, 1 } }, new Object[][] { { id, 2, 1 } }));
		session.executeBatch(mutation("colls_items", Mutation.DELETE, 1, list, new Object[][] { { id, 1, 0 } }, null));
		// appended rows keep their order; a replaced element is removed and its new value appended
		assertEquals(Arrays.asList(Arrays.asList(9, 3, 0), Arrays.asList(9, 4, 1), Arrays.asList(9, 5, 2), Arrays.asList(9, 20, 3)),
				select("colls_items"));

		String[] map = { "colls_id", "keycol", "valuecol" };
		session.executeBatch(mutation("colls_props", Mutation.INSERT, 1, map, new Object[][] { { id, "n", 5 } }, null));
		String k = "k";
		// Map key k changes from 1 to 7. The n entry added above is then deleted, leaving only k.
		session.executeBatch(mutation("colls_props", Mutation.UPDATE, 1, map, new Object[][] { { id, k, 7 } }, new Object[][] { { id, k, 1 } }));
		session.executeBatch(mutation("colls_props", Mutation.DELETE, 1, map, new Object[][] { { id, "n", 5 } }, null));
		assertEquals(Arrays.asList(Arrays.asList(9, "k", 7)), select("colls_props"));
	}

	// Renames the key old to key, with no value given: the value is read back from the server under the old key.
	static void renameKey(String table, Integer id, Object old, Object key)
	{
		// keyCount 1 makes dated_id identify the row. Only keycol is given, with the old key
		// passed in oldRows.
		session.executeBatch(mutation(table, Mutation.UPDATE, 1, new String[] { "dated_id", "keycol" },
				new Object[][] { { id, key } }, new Object[][] { { id, old } }));
	}

	@Test
	void renamesDateTimeAndTimestampMapKeysKeepingTheirValues()
	{
		Integer id = 5;
		session.executeRaw("INSERT INTO " + KEYSPACE + ".dated (id, days, times, stamps) VALUES (5, {'2020-01-01': 1, '2020-01-02': 2},"
				+ " {'01:00:00': 1, '02:00:00.5': 2}, {'2020-01-01 00:00:00.100+0000': 1, '2020-01-01 00:00:00.200+0000': 2})");
		renameKey("dated_days", id, new DateValue(1577923200L), new DateValue(1578182400L));
		List<List<Object>> days = select("dated_days");
		// The renamed entry is expected as the second row, with its key replaced and its value 2
		// kept.
		assertEquals(1578182400L, ((DateValue) days.get(1).get(1)).getSeconds());
		assertEquals(2, days.get(1).get(2));

		// The old time key carries half a second of nanoseconds, and the new one has none.
		renameKey("dated_times", id, new TimeValue(7200, 500000000, 0), new TimeValue(10800, 0, 0));
		List<List<Object>> times = select("dated_times");
		assertEquals(10800, ((TimeValue) times.get(1).get(1)).getSeconds());
		assertEquals(2, times.get(1).get(2));

		// the two keys differ only in their milliseconds
		renameKey("dated_stamps", id, new TimestampValue(1577836800L, 200000000), new TimestampValue(1577836801L, 0));
		List<List<Object>> stamps = select("dated_stamps");
		// Both values 1 and 2 survive in order, and only the second key changes.
		assertEquals(Arrays.asList(1, 2), Arrays.asList(stamps.get(0).get(2), stamps.get(1).get(2)));
		assertEquals(1577836801L, ((TimestampValue) stamps.get(1).get(1)).getSeconds());
	}

	@Test
	void updatesOneTupleOrUserTypeFieldKeepingTheOthers()
	{
		Integer id = 4;
		session.executeRaw("INSERT INTO " + KEYSPACE + ".composite (id, pair, home) VALUES (4, (1, 'one'), {street: 'Main', zip: 10})");
		// Only pair_2 is given, with its old value in oldRows, so pair_1 must keep 1. Likewise
		// home_zip changes below while home_street stays.
		session.executeBatch(mutation("composite", Mutation.UPDATE, 1, new String[] { "id", "pair_2" },
				new Object[][] { { id, "uno" } }, new Object[][] { { id, "one" } }));
		session.executeBatch(mutation("composite", Mutation.UPDATE, 1, new String[] { "id", "home_zip" },
				new Object[][] { { id, 20 } }, new Object[][] { { id, 10 } }));
		// Column order is id, home_street, home_zip, pair_1, pair_2.
		assertEquals(Arrays.asList(Arrays.asList(4, "Main", 20, 1, "uno")), select("composite"));
	}
}
