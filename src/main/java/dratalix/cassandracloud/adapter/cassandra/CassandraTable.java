/*
 * Table metadata for a Cassandra table or a collection child table, built either from a
 * TableDefinition through loadFromDefinition or from a metadata file through readAttributes and
 * createField. Loading creates one CassandraColumn per column definition and initializes the
 * columns in list order. It then links the table to its child tables and, when there are copied
 * key columns, to its parent. The accessor field holds the tuple accessor that the first field of
 * a tuple stores and that later fields of the same tuple read back, so column initialization
 * shares it.
 */
package dratalix.cassandracloud.adapter.cassandra;

import java.util.ArrayList;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;
import dratalix.cassandracloud.adapter.metadata.ChildRelationship;
import dratalix.cassandracloud.adapter.metadata.ColumnMetadata;
import dratalix.cassandracloud.adapter.metadata.SchemaRegistry;
import dratalix.cassandracloud.adapter.metadata.TableMetadata;
import dratalix.cassandracloud.adapter.metadata.TableRelationship;

/**
 * Table metadata for a Cassandra table or a collection child table.
 */
public class CassandraTable
  extends TableMetadata
{
  //------------------------------------------------------------------
  static private String revision = "$Revision: #9 $";
  //------------------------------------------------------------------
  String parentObjectName;
  /**
   * One of the TableDefinition KIND_ values; 0 for a top-level table.
   */
  int tableType;
  /**
   * These counters number relationship names and are bumped before use, so the first names end in
   * 1, e.g. "child_relationship1".
   */
  int parentRelationshipCount;
  int childRelationshipCount;
  /**
   * Tuple accessor shared by the fields of one tuple while the columns initialize; it holds only
   * the most recently started tuple.
   */
  AbstractValueHandler accessor;
  
  //====================================================================
  //====================================================================
  public CassandraTable(CassandraSchema schema)
  {
    super(schema);
  }


  //====================================================================
  //====================================================================
  @Override
  protected ColumnMetadata createField(String name, int ordinal)
  {
    // The given name is looked up as a type name in the metadata's type registry to choose the
    // column type.
    return new CassandraColumn(this, ((CassandraMetadata)schema.getMetadata()).columns.findType(name), ordinal);
  }


  //--------------------------------------------------------------------
  // This is the metadata file reader portion of initialize
  //--------------------------------------------------------------------
  protected void loadFromDefinition(TableDefinition tableDef, SchemaRegistry schemaRegistry)
  {
    this.name = tableDef.objectName;
    this.parentObjectName = null == tableDef.parent ? null : tableDef.parent.objectName;
    this.tableType = tableDef.tableType;
    ArrayList<TableDefinition.ColumnDefinition> defs = tableDef.columns;
    int ccount = defs.size();

    CassandraMetadata cmeta = (CassandraMetadata)this.getMetadata();
    ArrayList<ColumnMetadata> cols = new ArrayList<ColumnMetadata>(ccount);
    
    // Key ordinals are 0-based and follow the order of the key columns, e.g. keys at positions 0
    // and 2 get ordinals 0 and 1.
    int keyOrdinal = 0;
    int primaryKeyCount = 0;
    int parentRelationshipColCount = 0;
    
    for (int cx = 0 ; cx < ccount ; ++cx)
    {
      TableDefinition.ColumnDefinition def = defs.get(cx);
      CassandraColumn col = new CassandraColumn(this, def.type, cx);
      
      // If the col is a primary key set the ordinal number
      if (def.isKey)
      {
          primaryKeyCount++;
          col.setKeyOrdinal(keyOrdinal++);
      }
      // Initialization must follow list order, because a tuple field with an index above 1 reads
      // the accessor that the field with index 1 stored in this table.
      col.initialize(cmeta, tableDef, def, schemaRegistry);
      
      if (def.isCopied)
      {
        parentRelationshipColCount++;
      }
          
      cols.add(col);
    }
    
    super.setColumns(cols);
    
    if (tableDef.children != null)
    {
      for (TableDefinition child : tableDef.children)
      {
        // Each child is linked through this table's first primaryKeyCount columns, so key columns
        // are expected at the front of the list.
        addChildRelationship(child.columns, child.objectName, primaryKeyCount);
      }
    }

    // Copied columns are key columns taken from the parent, and their count sets how many leading
    // columns form the parent link.
    if (parentRelationshipColCount > 0)
        addParentRelationship(cols, tableDef.parent.columns, parentRelationshipColCount);
  }
  
  private final void addParentRelationship(ArrayList<ColumnMetadata> columns,  ArrayList<TableDefinition.ColumnDefinition> parentColumns, int noOfColumns)
  {
      String relName = "parent_relationship" + (++parentRelationshipCount);
      if (findParentRelationship(relName) != null)
        return;
      TableRelationship rel = new TableRelationship(this, noOfColumns);
      rel.setName(relName);
      rel.setTargetName(this.parentObjectName);
      // Parent links are not deferred, unlike child links.
      rel.setDeferred(false);
      
      for (int i = 0; i < noOfColumns; ++i)
      {
        // Pairs local column i with the name of the parent's column i, e.g. two copied columns
        // link positions 0 and 1 to the parent's first two columns.
        rel.setColumn(i, columns.get(i));
        rel.setColumnName(i, parentColumns.get(i).name);
      }
      
      super.parentRelationships.add(rel);
  }
  
  
  public void addChildRelationship(
    ArrayList<TableDefinition.ColumnDefinition> childColumns, String targetObjName, int noOfColumns)
  {
    String relName = "child_relationship" + (++childRelationshipCount);
    if (findChildRelationship(relName) != null)
      return;
    ChildRelationship rel = new ChildRelationship(this, noOfColumns);
    rel.setName(relName);
    rel.setTargetName(targetObjName);
    // Child links are deferred and required.
    rel.setDeferred(true);
    rel.setRequired(true);
    
    for (int i = 0; i < noOfColumns; ++i)
    {
      // Column i of this table pairs by name with column i of the child.
      rel.setColumn(i, this.getColumn(i));
      rel.setColumnName(i, childColumns.get(i).name);
    }
    
    childRelationships.add(rel);

  }

  //====================================================================
  //====================================================================
  @Override
  protected void writeAttributes(XMLStreamWriter writer) throws XMLStreamException
  {
    // Top-level tables write no extra attributes.
    if (this.parentObjectName != null)
    {
      // This is a subtable; record the master object and the table type.
      writer.writeAttribute(CassandraMetadata.namespacePrefix,"http://datadirect.com/cloud/native/cassandra","parentObject",this.parentObjectName);
      // tableType indexes kindNames, so a set table writes "set".
      writer.writeAttribute(CassandraMetadata.namespacePrefix,"http://datadirect.com/cloud/native/cassandra","tableType", TableDefinition.kindNames[this.tableType]);
    }
  }


  //====================================================================
  //====================================================================
  @Override
  protected void readAttributes(XMLStreamReader reader) throws XMLStreamException
  {
    parentObjectName = reader.getAttributeValue("http://datadirect.com/cloud/native/cassandra","parentObject");
    String typeName = reader.getAttributeValue("http://datadirect.com/cloud/native/cassandra","tableType");
    // The Cassandra attributes are captured before the superclass reads the rest, and the table
    // registers only once its name is known.
    super.readAttributes(reader);
    ((CassandraMetadata)schema.getMetadata()).tableRegistry.register(schema.getName(), this.name, null);
    // Index 0 is skipped, so a missing or unknown type name leaves tableType unchanged; "list"
    // gives 3.
    for (int ix = 1 ; ix <= TableDefinition.KIND_LAST ; ++ix)
    {
      if (TableDefinition.kindNames[ix].equals(typeName))
      {
        this.tableType = ix;
        break;
      }
    }
  }
  

  //====================================================================
  //====================================================================
  final String getParentObjectName()
  {
    return parentObjectName;
  }

  public void setAccessor(AbstractValueHandler accessor) 
  {
    this.accessor = accessor;
  }
  
  public AbstractValueHandler getAccessor()
  {
    return this.accessor;
  }
}
