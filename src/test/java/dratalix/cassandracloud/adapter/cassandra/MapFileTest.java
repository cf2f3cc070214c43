/*
 * Round-trip tests for the XML schema map. A map built from a live keyspace is saved to bytes,
 * then loaded into a new, empty map on a second session opened with schemamap=map.xml, and the
 * loaded map must describe, name and read the same tables. emptyMap creates that map through the
 * adapter and initializes it on the session before loadFrom is called. The second test feeds
 * malformed XML and checks that the parser's failure is wrapped with the file name.
 */
package dratalix.cassandracloud.adapter.cassandra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.xml.stream.XMLStreamException;

import org.junit.jupiter.api.Test;

import dratalix.cassandracloud.adapter.metadata.ColumnBase;
import dratalix.cassandracloud.sql.DriverException;

class MapFileTest
{
	static final String KEYSPACE = "mapfiletest";

	private static CassandraMetadata emptyMap(CassandraSession session)
	{
		CassandraAdapter adapter = (CassandraAdapter) session.getFactory();
		CassandraMetadata map = (CassandraMetadata) adapter.createMetadataConnection(session.getMetadataHolder(), adapter.getDatabase(""));
		map.initialize(session);
		return map;
	}

	@Test
	void savesTheMapAndLoadsItBack()
	{
		CassandraSession session = SelectTest.prepare(TestServers.server311(""), KEYSPACE,
				"CREATE TYPE " + KEYSPACE + ".addr (street text, zip int)",
				"CREATE TABLE " + KEYSPACE + ".things (id int PRIMARY KEY, tags set<text>, items list<int>, props map<text,int>,"
						+ " pair frozen<tuple<int,text>>, home frozen<addr>)",
				"CREATE INDEX ON " + KEYSPACE + ".things (pair)",
				"INSERT INTO " + KEYSPACE + ".things (id, tags, items, props, pair, home) VALUES (1, {'t'}, [4], {'k': 2}, (3, 'x'), {street: 'S', zip: 5})");
		CassandraMetadata saved = (CassandraMetadata) session.getMetadataHolder().getMetadata();
		// A naming factory bound to the saved map is passed to saveTo along with the encoding.
		ColumnBase names = ((CassandraAdapter) session.getFactory()).createMetadataFactory();
		names.setMetadata(saved);
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		saved.saveTo(file, "UTF-8", names);
		session.close();

		CassandraSession other = TestServers.connect(TestServers.server311("schemamap=map.xml;keyspacename=" + KEYSPACE));
		assertEquals("map.xml", ((CassandraConnectionProperties) other.getOptions()).getSchemaMap());
		((TestServers.Scope) other.getContext()).sql = "SELECT";
		CassandraMetadata loaded = emptyMap(other);
		loaded.loadFrom("map.xml", new ByteArrayInputStream(file.toByteArray()), "UTF-8");
		// The loaded map replaces the session's metadata, so the table lookups and selects below
		// go through it.
		other.getMetadataHolder().setMetadata(loaded);
		assertEquals(SchemaMapTest.describe(saved, KEYSPACE), SchemaMapTest.describe(loaded, KEYSPACE));
		CassandraColumn pair = (CassandraColumn) SelectTest.table(other, KEYSPACE, "things").getColumn(4);
		// Column 4 of things is the second field of the flattened tuple. It is exposed as pair_2
		// over the native column pair, is field 2 of 2, and keeps the index flag from the CREATE
		// INDEX on pair.
		assertEquals(Arrays.asList("pair_2", "pair", 2, 2, true), Arrays.asList(pair.getName(), pair.nativeName, pair.tupleIndex, pair.numFieldsInTuple, pair.isIndexed));
		// The map column's child table must keep its complex field type after the round trip.
		assertEquals(8, ((CassandraColumn) SelectTest.table(other, KEYSPACE, "things_props").getColumn(1)).complexFieldType);

		assertEquals(Arrays.asList(Arrays.asList(1, "k", 2)), SelectTest.select(other, KEYSPACE, "things_props"));
		// The frozen user type and tuple are flattened in this column order: home's street and
		// zip, then pair's two fields, giving (1, "S", 5, 3, "x").
		assertEquals(Arrays.asList(Arrays.asList(1, "S", 5, 3, "x")), SelectTest.select(other, KEYSPACE, "things"));
		other.executeRaw("DROP KEYSPACE " + KEYSPACE);
		other.close();
	}

	@Test
	void aMalformedFileFailsWithTheXmlError()
	{
		CassandraSession session = TestServers.connect(TestServers.server311("keyspacename=system"));
		DriverException e = assertThrows(DriverException.class, () -> emptyMap(session)
				.loadFrom("bad.xml", new ByteArrayInputStream("<SchemaMap><Schema name='s'></SchemaMap>".getBytes(StandardCharsets.UTF_8)), "UTF-8"));
		assertTrue(e.getCause() instanceof XMLStreamException);
		assertTrue(e.getMessage().startsWith("bad.xml: "), e.getMessage());
		session.close();
	}
}
