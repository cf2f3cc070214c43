/*
 * Build-time description of a table and its columns, from which CassandraTable metadata is
 * created. A top-level definition carries the schema and keyspace names. A child definition, for a
 * map, set or list column, points to its parent and adds itself to the parent's children when the
 * parent already has key columns. Columns are appended through add methods that resolve the type
 * name in the TypeRegistry and drop the column when the type is unknown, keeping the list and the
 * name map in step. ColumnDefinition is an inner class that takes its ordinal from the enclosing
 * table's column count.
 */
package dratalix.cassandracloud.adapter.cassandra;

import java.util.ArrayList;
import java.util.HashMap;

public class TableDefinition
{
  //-------------------------------------------------------------
  // Table kinds
  //-------------------------------------------------------------
  static final int KIND_NONE = 0;
  static final int KIND_MAP = 1;
  static final int KIND_SET = 2;
  static final int KIND_LIST = 3;
  /**
   * KIND_LAST bounds the scan that maps a kind name in kindNames back to its KIND_ value.
   */
  static final int KIND_LAST = 3;
  static final String[] kindNames = { "", "map", "set", "list" };
  
  
  // Schema name
  public String schemaName;
  
  // Native table name
  public String objectName;

  // Parent table
  public TableDefinition parent;

  // Keyspace name
  public String namespace;

  // For set or nested set, referenced field.
  public String relationName;

  // Number of columns.
  public int columnCount;

  // Columns
  public ArrayList<ColumnDefinition> columns;
  /**
   * Holds the same ColumnDefinition objects as columns, keyed by name; a repeated name replaces
   * the map entry while the list keeps both.
   */
  private HashMap<String,ColumnDefinition> columnsByName;

  // Number of columns that are part of the primary key.
  public int keyColumnCount;

  // Child tables; only registered when this table has key columns.
  public ArrayList<TableDefinition> children;

  // One of the KIND_ values
  public int tableType;

  // Resolves type names
  TypeRegistry types;

  //====================================================================
  //====================================================================
  TableDefinition(String schemaName, String objectName, String keyspace, TypeRegistry registry)
  {
    this.schemaName = schemaName;
    this.objectName = objectName;
    this.namespace = keyspace;
    columns = new ArrayList<ColumnDefinition>();
    columnsByName = new HashMap<String,ColumnDefinition>();
    types = registry;
  }


  //====================================================================
  //====================================================================
  TableDefinition(TableDefinition parent, String objectName, String fieldName, int tableType, TypeRegistry registry)
  {
    // A child takes its schema name from the parent, and its namespace stays null.
    this.schemaName = parent.schemaName;
    this.parent = parent;
    this.objectName = objectName;
    this.relationName = fieldName;
    columns = new ArrayList<ColumnDefinition>();
    columnsByName = new HashMap<String,ColumnDefinition>();
    // Key columns must be added to the parent before this constructor runs, or the child is never
    // added to parent.children.
    if (0 < parent.keyColumnCount)
    {
      if (null == parent.children)
        parent.children = new ArrayList<TableDefinition>();
      parent.children.add(this);
    }
    this.tableType = tableType;
    types = registry;
  }

  
  //====================================================================
  // 
  //====================================================================
  public boolean containsColumn(String name)
  {
    return columnsByName.containsKey(name);
  }
  
  
  //====================================================================
  // 
  //====================================================================
  public String getColumnName(int ordinal)
  {
    // Bounded by columnCount, which counts only columns added through the type-resolving add
    // methods, not those added by addColumnFrom.
    return ordinal < 0 || ordinal >= columnCount ? null : columns.get(ordinal).name;
  }
  
  
  //====================================================================
  // 
  //====================================================================
  public String getColumnTypeName(int ordinal)
  {
    return ordinal < 0 || ordinal >= columnCount ? null : columns.get(ordinal).type.getName();
  }
  
  
  //====================================================================
  //====================================================================
  public void addColumn(String name, String type, boolean isIndexed, boolean isKeyColumn, boolean isPartitionKey, String nativeName)
  {
    ColumnType ct = types.findType(type);
    // An unknown type name drops the column: nothing is counted or stored.
    if (null == ct)
      return;
    
    if (isKeyColumn)
      ++keyColumnCount;
    // The count rises before the ColumnDefinition is built, so the first column gets ordinal 1.
    ++columnCount;
    ColumnDefinition cd = new ColumnDefinition(name, ct, isIndexed, isKeyColumn, isPartitionKey, false, nativeName, this);
    columns.add(cd);
    // Stored in both structures so that ordinal lookups and name lookups see the same object.
    columnsByName.put(name,cd);
  }

  
  //====================================================================
  //====================================================================
  public void addPlainColumn(String name, String type, boolean isIndexed, boolean isKeyColumn, boolean isPartitionKey, String nativeName)
  {
    ColumnType ct = types.findType(type);
    if (null == ct)
      return;
    if (isKeyColumn)
      ++keyColumnCount;
    ++columnCount;
    // Same as addColumn, except that the column is always stored as not being a partition key.
    ColumnDefinition cd = new ColumnDefinition(name, ct, isIndexed, isKeyColumn, false, false, nativeName, this);
    columns.add(cd);
    columnsByName.put(name,cd);
  }
  
  
  //====================================================================
  //====================================================================
  public void addNestedColumn(String name, String type, boolean isIndexed, boolean isKeyColumn, boolean isPartitionKey, String nativeName)
  {
    ColumnType ct = types.findType(type);
    if (null == ct)
      return;
    if (isKeyColumn)
      ++keyColumnCount;
    ++columnCount;
    ColumnDefinition cd = new ColumnDefinition(name, ct, isIndexed, isKeyColumn, isPartitionKey, false, nativeName, this);
    // The raw type string is kept so that CassandraColumn can build a nested container accessor
    // and normalize the type names in it.
    cd.nestedType = type;
    columns.add(cd);
    columnsByName.put(name,cd);
  }


  //====================================================================
  //====================================================================
  public void addTupleColumn(String name, String type, boolean isIndexed, boolean isKeyColumn, boolean isPartitionKey, String nativeName, int index, int count)
  {
    ColumnType ct = types.findType(type);
    if (null == ct)
      return;
    
    if (isKeyColumn)
      ++keyColumnCount;
    ++columnCount;
    ColumnDefinition cd = new ColumnDefinition(name, ct, isIndexed, isKeyColumn, isPartitionKey, false, nativeName, this);
    // Tuple indexes are 1-based, e.g. the second field of a three-field tuple has index 2 and
    // count 3.
    cd.tupleIndex = index;
    cd.numFieldsInTuple = count;
    columns.add(cd);
    columnsByName.put(name,cd);
  }

  
  //====================================================================
  //====================================================================
  public void addUdtColumn(String name, String type, boolean isIndexed, boolean isKeyColumn, boolean isPartitionKey, String udtElement, String nativeName)
  {
    ColumnType ct = types.findType(type);
    if (null == ct)
      return;
    if (isKeyColumn)
      ++keyColumnCount;
    ++columnCount;
    ColumnDefinition cd = new ColumnDefinition(name, ct, isIndexed, isKeyColumn, isPartitionKey, false, nativeName, this);
    // CassandraColumn qualifies such a column as "nativeName"."udtElement".
    cd.udtElement = udtElement;
    columns.add(cd);
    columnsByName.put(name,cd);
  }


  //====================================================================
  // Adds a key column copied from another definition; the column count is not changed.
  //====================================================================
  public void addColumnFrom(String name, ColumnDefinition definition)
  {
    // The copy is always a key, never indexed, and flagged as copied; its type, partition flag and
    // native name come from the source, and because the count is not raised, its ordinal equals
    // the current count.
    ColumnDefinition cd = new ColumnDefinition(name, definition.type, false, true, definition.isPartitionKey, true, definition.nativeName, this);
    columns.add(cd);
    columnsByName.put(name,cd);
  }

  
  //====================================================================
  // Column information
  //====================================================================
  class ColumnDefinition
  {
    String name;
    boolean isIndexed;//indexed columns
    String nativeName;

    boolean isKey;      // Is part of primary key
    boolean isPartitionKey;     // Is partition key
    /**
     * Copied columns make CassandraTable add a parent relationship over its leading columns.
     */
    boolean isCopied;          // Copied from another definition
    ColumnType type;

    int ordinal;
    
    // Tuples
    int tupleIndex;
    int numFieldsInTuple;
    
    // UDT
    String udtElement;
    
    int columnCount;

    // owner
    TableDefinition table;
    
    String nestedType;

    ColumnDefinition(String name, ColumnType type, boolean isIndexed, boolean isKey, boolean isPartitionKey, boolean isCopied, String nativeName, TableDefinition owner)
    {
      this.name = name;
      // Reads the enclosing table's count, which the add methods have already raised, e.g. the
      // third addColumn call gives ordinal 3.
      this.ordinal = TableDefinition.this.columnCount;
      this.nativeName = nativeName;
      this.isIndexed = isIndexed;
      this.isKey = isKey;
      this.isPartitionKey = isPartitionKey;
      this.isCopied = isCopied;
      this.type = type;
      this.table = owner;
    }
  }
}
