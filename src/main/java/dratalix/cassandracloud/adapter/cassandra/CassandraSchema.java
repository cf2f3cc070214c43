/*
 * Schema metadata for one Cassandra schema that creates CassandraTable objects in two ways: from
 * in-memory table definitions through loadObjects, or from a metadata file through createObject
 * and readAttributes. A schema read from a file is registered in the metadata's table registry. No
 * attributes of its own are written back.
 */
package dratalix.cassandracloud.adapter.cassandra;

import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;
import dratalix.cassandracloud.adapter.metadata.MetadataDescriptor;
import dratalix.cassandracloud.adapter.metadata.SchemaMetadata;
import dratalix.cassandracloud.adapter.metadata.SchemaRegistry;
import dratalix.cassandracloud.adapter.metadata.TableMetadata;

/**
 * Schema metadata that keeps track of the table objects of one schema.
 */
public class CassandraSchema
  extends SchemaMetadata
{
  CassandraSchema(MetadataDescriptor metadata, boolean isRoot)
  {
    super(metadata);
    this.isRoot = isRoot;
  }

  @Override
  protected void writeAttributes(XMLStreamWriter writer) throws XMLStreamException
  {
  }


  @Override
  protected void readAttributes(XMLStreamReader reader) throws XMLStreamException
  {
    // The schema name is registered only after the superclass has read it; the null table and
    // column names register the schema itself.
    super.readAttributes(reader);
    ((CassandraMetadata)metadata).tableRegistry.register(this.name, null, null);
  }


  @Override
  protected TableMetadata createObject()
  {
    return new CassandraTable(this);
  }


  //-------------------------------------------------------------------
  // Populate the tables from the loaded table definitions
  //-------------------------------------------------------------------
  final void loadObjects(String schemaName, ArrayList<String> tableNames, HashMap<String, TableDefinition> allTables, SchemaRegistry schemaRegistry)
  {
    this.name = schemaName;
    // allTables is keyed by "<schema key>.<table key>".
    ArrayList<TableMetadata> cTables = new ArrayList<TableMetadata>();
    for (String cqlTableName : tableNames)
    {
      // With schema key "ks" and table key "users", the lookup key is "ks.users"; both parts come
      // from the registry, not from the raw CQL names.
      TableDefinition tableDef = allTables.get(schemaRegistry.getSchemaKey(schemaName) + '.' + schemaRegistry.getTableKey(schemaName, cqlTableName));
      CassandraTable table = new CassandraTable(this);
      table.loadFromDefinition(tableDef, schemaRegistry);
      cTables.add(table);
    }
    // Tables keep the order of tableNames.
    super.setTables(cTables);
  }
}
