package dratalix.cassandracloud.adapter.cassandra;

import dratalix.cassandracloud.adapter.metadata.ColumnBase;
import dratalix.cassandracloud.adapter.metadata.ColumnMetadata;
import dratalix.cassandracloud.adapter.metadata.SchemaMetadata;
import dratalix.cassandracloud.adapter.metadata.TableMetadata;

/**
 * Resolves the names stored in the metadata file. Schema names go through the table registry;
 * table and column names are used unchanged.
 */
public class ResolvingColumn
  extends ColumnBase
{
  //-------------------------------------------------------------------
  // Return the schema name appropriate for storing in the metadata file.
  //-------------------------------------------------------------------
  @Override
  protected String resolveSchemaName(SchemaMetadata schema)
  {
      // null when the schema name is not registered. The message is printed and null is still
      // returned.
      String cqlName = ((CassandraMetadata)metadata).tableRegistry.lookup(schema.getName());
      if (cqlName==null){
        System.out.println("Schema name is null for " + schema.getName());
      }
      return cqlName;
  }

  
  //-------------------------------------------------------------------
  // Return the object name appropriate for storing in the metadata file.
  //-------------------------------------------------------------------
  @Override
  protected String resolveTableName(TableMetadata table)
  {
    return table.getName();
  }
  
  
  //-------------------------------------------------------------------
  // Return the column name appropriate for storing in the metadata file.
  //-------------------------------------------------------------------
  @Override
  protected String resolveColumnName(ColumnMetadata column)
  {
    return column.getName();
  }
}
