/*
 * Builds the relational view of a Cassandra cluster's schema for the driver's metadata layer, and
 * answers per-column result metadata questions. On initialize it picks a set of system-table
 * queries by whether the session reports schemaAvailable; loadMetadata then runs them in order:
 * user types and index kinds (newer format only), then keyspaces, tables and columns. Column type
 * strings are rewritten into a compact synthetic form, either by shortenTypeNames or by the parse
 * methods plus expandTypeName. bindColumnGroup then turns each table's sorted rows into columns,
 * flattening tuples and user types and giving outer maps, lists and sets their own nested tables.
 * Names go into the shared SchemaRegistry, finished CassandraSchema objects go to setObjects, and
 * the column accessors read the TypeRegistry created in initialize.
 */
package dratalix.cassandracloud.adapter.cassandra;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import dratalix.cassandracloud.adapter.Request;
import dratalix.cassandracloud.adapter.metadata.ColumnRequest;
import dratalix.cassandracloud.adapter.metadata.MetadataConfig;
import dratalix.cassandracloud.adapter.metadata.MetadataDescriptor;
import dratalix.cassandracloud.adapter.metadata.SchemaMetadata;
import dratalix.cassandracloud.adapter.metadata.SchemaRegistry;
import dratalix.cassandracloud.sql.DriverException;
import dratalix.cassandracloud.sql.map.SqlTypeMap;

/**
 * Parse state lives in instance fields (userTypeDefinitions, loadingUserTypes, indexKinds,
 * scratchBuffer) and is shared by the helpers that loadMetadata calls, so those helpers depend on
 * the order in which loadMetadata runs them.
 */
public class CassandraMetadata extends MetadataDescriptor {
   private static String revisionTag = "$Revision: #39 $";

   public static final int   FORMAT_VERSION = 2;

   /**
    * A single shared empty list, passed to loadObjects for keyspaces that have no column rows;
    * because it is static, nothing may add to it.
    */
   private static final ArrayList<String> noColumns = new ArrayList<>();

   private static final int ROLE_NONE = 0;
   private static final int ROLE_PARTITION = 1;
   private static final int ROLE_CLUSTERING = 2;
   private static final int ROLE_STATIC = 3;
   private static final int ROLE_REGULAR = 4;
   private static final int KIND_PARTITION_COUNT   = 5;
   private static final int KIND_CLUSTERING_COUNT  = 6;

   // Values for the table and column kind properties:
   public static final String REGULAR_KIND        = "regular";
   public static final String PARTITION_KEY_KIND  = "partition_key";
   public static final String CLUSTERING_KEY_KIND = "clustering_key";

   // Suffixes appended to column name for virtual columns from internal data types
   public static final String SET_SUFFIX = "$SET";
   public static final String LIST_SUFFIX = "$LIST";
   public static final String LIST_ID_SUFFIX = "$LISTID";
   /**
    * For a map column prefs, bindColumnGroup passes prefs$MAPKEY and prefs$MAPVALUE as the last
    * argument of its keycol and valuecol columns.
    */
   public static final String MAP_KEY_SUFFIX = "$MAPKEY";
   public static final String MAP_VALUE_SUFFIX = "$MAPVALUE";

   public static final String CASSANDRA_NAMESPACE_URI
                              = "http://datadirect.com/cloud/native/cassandra";
   public static final String KEYSPACE_PROPERTY = "keyspace";
   public static final String PARENT_TABLE_PROPERTY = "parentTable";
   public static final String PARENT_OBJECT_PROPERTY = "parentObject";
   public static final String CAN_RETRIEVE_PROPERTY = "canRetrieve";
   public static final String NATIVE_NAME_PROPERTY = "nativeName";
   public static final String IS_INDEXED_PROPERTY = "isIndexed";
   public static final String TABLE_TYPE_PROPERTY = "tableType";
   public static final String PARTITION_KEY_PROPERTY = "partitionKey";
   public static final String TUPLE_INDEX_PROPERTY = "tupleIndex";
   public static final String NUM_FIELDS_IN_TUPLE_PROPERTY = "numFieldsInTuple";
   public static final String COMPLEX_FIELD_TYPE_PROPERTY = "complexFieldType";
   public static final String UDT_ELEMENT_PROPERTY = "udtElement";
   public static final String NESTED_TYPE_PROPERTY = "nestedType";

   /**
    * Bound to CASSANDRA_NAMESPACE_URI by writeAttributes.
    */
   static String namespacePrefix = "cass";

   /**
    * Name of the position column of each nested list table, used both for the registry entry in
    * loadMetadata and for the column added in bindColumnGroup.
    */
   static String CURRENT_LIST_INDEX_COLUMN = "current_list_index";

   /**
    * Fixed names of the key and value columns of every nested map table, used both for
    * registration and for the columns themselves.
    */
   static final String KEY_COLUMN_NAME = "keycol";
   static final String VALUE_COLUMN_NAME = "valuecol";

   CassandraAdapter  source;

   private CassandraVersionInfo connectionInfo;
   private boolean          useNativeNames;
   private String           nameFilter;
   /**
    * Collects every keyspace, table, column and collection name; it is built in the constructor
    * with the native-name and filter settings, so registration and generateName follow them.
    */
   SchemaRegistry           tableRegistry;

   /**
    * Chosen in initialize; the column order of each query must match the order of the reads in
    * loadMetadata, loadUserTypes and loadIndexKinds.
    */
   private String           keyspacesQuery;
   private String           tablesQuery;
   private String           columnsQuery;
   private String           typesQuery;
   private String           indexesQuery;

   /**
    * Created in initialize for the current session; it backs the per-column accessors and, during
    * loading, supplies the list and map codecs and the scalar-type lookups.
    */
   TypeRegistry              columns;

   // Internal type names are class names inside the
   // org.apache.cassandra.db.marshal package.
   static final char[] marshalPrefixChars =
      {'o', 'r', 'g', '.', 'a', 'p', 'a', 'c', 'h', 'e', '.',
         'c', 'a', 's', 's', 'a', 'n', 'd', 'r', 'a', '.', 'd', 'b', '.',
         'm', 'a', 'r', 's', 'h', 'a', 'l', '.'};
   /**
    * Every *_TYPE_NAME field below is this prefix plus a class name, and shortenTypeNames swaps
    * each of them for a short name.
    */
   private String MARSHAL_PREFIX = new String(marshalPrefixChars);

   private String USER_TYPE_NAME = MARSHAL_PREFIX       + "UserType";
   private String SET_TYPE_NAME = MARSHAL_PREFIX        + "SetType";
   private String MAP_TYPE_NAME = MARSHAL_PREFIX        + "MapType";
   private String LIST_TYPE_NAME = MARSHAL_PREFIX       + "ListType";
   private String TUPLE_TYPE_NAME = MARSHAL_PREFIX      + "TupleType";
   private String FROZEN_TYPE_NAME = MARSHAL_PREFIX     + "FrozenType";
   private String REVERSED_TYPE_NAME = MARSHAL_PREFIX   + "ReversedType";
   private String ASCII_TYPE_NAME = MARSHAL_PREFIX      + "AsciiType";
   private String LONG_TYPE_NAME = MARSHAL_PREFIX       + "LongType";
   private String BYTES_TYPE_NAME = MARSHAL_PREFIX      + "BytesType";
   private String BOOLEAN_TYPE_NAME = MARSHAL_PREFIX    + "BooleanType";
   private String COUNTER_TYPE_NAME = MARSHAL_PREFIX    + "CounterColumnType";
   private String DECIMAL_TYPE_NAME = MARSHAL_PREFIX    + "DecimalType";
   private String DOUBLE_TYPE_NAME = MARSHAL_PREFIX     + "DoubleType";
   private String FLOAT_TYPE_NAME = MARSHAL_PREFIX      + "FloatType";
   private String INET_TYPE_NAME = MARSHAL_PREFIX       + "InetAddressType";
   private String INT32_TYPE_NAME = MARSHAL_PREFIX      + "Int32Type";
   private String TIMESTAMP_TYPE_NAME = MARSHAL_PREFIX  + "TimestampType";
   private String UUID_TYPE_NAME = MARSHAL_PREFIX       + "UUIDType";
   private String TIMEUUID_TYPE_NAME = MARSHAL_PREFIX   + "TimeUUIDType";
   private String UTF8_TYPE_NAME = MARSHAL_PREFIX       + "UTF8Type";
   private String TEXT_TYPE_NAME = MARSHAL_PREFIX       + "Text";
   private String INTEGER_TYPE_NAME = MARSHAL_PREFIX    + "IntegerType";
   private String SIMPLE_DATE_TYPE_NAME = MARSHAL_PREFIX+ "SimpleDateType";
   private String TIME_TYPE_NAME = MARSHAL_PREFIX       + "TimeType";
   private String SHORT_TYPE_NAME = MARSHAL_PREFIX      + "ShortType";
   private String BYTE_TYPE_NAME = MARSHAL_PREFIX       + "ByteType";

   /**
    * hexDecode maps each character to its index in this string, so only these sixteen characters
    * decode.
    */
   private static final String HEX_DIGITS = "0123456789abcdef";

   /**
    * Maps keyspace.type (e.g. ks.address) to its synthetic definition. loadUserTypes fills it and
    * expandTypeName reads it. It stays null until loadUserTypes runs, so expandTypeName must not
    * be called before then.
    */
   private HashMap<String,String> userTypeDefinitions = null;
   // Set while loadUserTypes resolves the types, when an empty map means none is defined yet.
   private boolean loadingUserTypes;
   /**
    * Maps keyspace.table.column to a comma-joined list of index kinds; it stays null when the
    * newer schema is unavailable or the index query returns no rows.
    */
   private HashMap<String,String> indexKinds = null;

   private final int KIND_SCALAR  = 0;
   private final int KIND_LIST    = 1;
   private final int KIND_SET     = 2;
   private final int KIND_MAP     = 3;

   /**
    * Reused by each expandTypeName call; only the String it returns survives the next call.
    */
   private StringBuffer scratchBuffer = null;

   /**
    * The registry built here takes its native-name and filter settings from the version info; the
    * type registry and the queries are set up later, in initialize.
    */
   public CassandraMetadata(MetadataConfig connection,
                            CassandraAdapter source,
                            CassandraVersionInfo connectionInfo) {
      super(connection);
      this.source = source;
      this.connectionInfo    = connectionInfo;
      this.useNativeNames	 = connectionInfo.isNativeNames();
      this.nameFilter		 = connectionInfo.getNameFilter();
      this.tableRegistry     = new SchemaRegistry(useNativeNames, nameFilter);
   }

   /**
    * Creates the type registry before the superclass step, then picks one of two query sets by
    * connection.schemaAvailable. The older set reads the system.schema_* tables and has no types
    * or indexes query, which is why loadMetadata calls loadUserTypes and loadIndexKinds only in
    * the newer case.
    */
   @Override
   public void initialize(Request request) {
      CassandraSession connection = (CassandraSession)request;

      this.columns = new TypeRegistry(connection);
      super.initialize(request);

      if (connection.schemaAvailable) {
         this.keyspacesQuery = "SELECT keyspace_name FROM system_schema.keyspaces";
         this.tablesQuery = "SELECT keyspace_name, table_name, comment FROM "
            +                   " system_schema.tables";
         // Read in loadMetadata as three texts, the CQL type text, the kind text and the position
         // int.
         this.columnsQuery = "SELECT keyspace_name, table_name, column_name, type, kind, position"
         +                   " FROM system_schema.columns";
         this.typesQuery = "SELECT keyspace_name, type_name, field_names, field_types"
                           + " FROM system_schema.types";
         this.indexesQuery = "SELECT keyspace_name, table_name, options FROM system_schema.indexes";
      }
      else {
         this.keyspacesQuery = "SELECT keyspace_name FROM system.schema_keyspaces";
         this.tablesQuery =
            "SELECT keyspace_name, columnfamily_name, comment FROM "
            +    "system.schema_columnfamilies";
         // Read in loadMetadata as three texts, the validator (an internal type name), the kind
         // text, the component index int and the index options text.
         this.columnsQuery =
            "SELECT keyspace_name, columnfamily_name, column_name, validator, type, component_index, index_options "
            +   " FROM  system.schema_columns";
         this.typesQuery = null;
         this.indexesQuery = null;
      }

   }

   /**
    * Declares the cass prefix for the Cassandra namespace on the element currently being written.
    */
   @Override
   protected void writeAttributes(XMLStreamWriter writer)
   throws XMLStreamException {
      writer.writeNamespace(namespacePrefix, CASSANDRA_NAMESPACE_URI);
   }

   public CassandraVersionInfo getConnectionInfo() {
      return connectionInfo;
   }

   @Override
   public int getColumnCount() {
      return columns.getTypeCount();
   }

   /**
    * Turns the zero-based index used by the accessors here into a one-based position, e.g. 0
    * becomes 1.
    */
   @Override
   public int toJdbcIndex(int index) {
      return index + 1;
   }

   @Override
   public String getColumnName(int index) {
      return columns.getType(index).getName();
   }

   // Column type code, from java.sql.Types
   @Override
   public int getColumnType(int index) {
      // Converts the registry's internal code through SqlTypeMap; isSigned, isFixedPrecisionScale,
      // getNumPrecRadix and getCharOctetLength all test this converted value, not the raw one.
      return SqlTypeMap.toSqlType(columns.getType(index).getTypeCode());
   }

   @Override
   public Integer getColumnSize(int index) {
      return columns.getType(index).getSize();
   }

   @Override
   public Integer getColumnFlag(int index) {
      return columns.getType(index).getFlag();
   }

   @Override
   public String getColumnRemarks(int index) {
      return null;
   }

   /**
    * Gives TRUE only when the raw registry code is 12 and typeId is not 9; every other column
    * gives FALSE. This method tests the raw code, unlike the methods below, which test the
    * converted one.
    */
   @Override
   public Boolean isCaseSensitive(int index) {
      ColumnType column = columns.getType(index);

      if (column.getTypeCode() == 12 &&
         column.typeId != 9) {
         return Boolean.TRUE;
      }

      return Boolean.FALSE;
   }

   @Override
   public Boolean isAutoIncrement(int index) {
      return Boolean.FALSE;
   }

   /**
    * Gives TRUE for the seven listed converted codes; for every other type it gives null, meaning
    * unknown, rather than FALSE.
    */
   @Override
   public Boolean isSigned(int index) {
      int type = getColumnType(index);

      if (type == -6 ||
         type == 5  ||
         type == 4  ||
         type == 25 ||
         type == 8  ||
         type == 7  ||
         type == 3) {
         return Boolean.TRUE;
      }

      return null;
   }

   @Override
   public String getColumnLabel(int index) {
      return columns.getType(index).getName();
   }

   @Override
   public Integer getPrecision(int index) {
      return columns.getType(index).getPrecision();
   }

   @Override
   public Integer getScale(int index) {
      return columns.getType(index).getScale();
   }

   /**
    * Tests the same seven codes as isSigned, but answers FALSE for them and null for every other
    * type.
    */
   @Override
   public Boolean isFixedPrecisionScale(int index) {
      int type = getColumnType(index);
      if (type == -6 ||
         type == 5  ||
         type == 4  ||
         type == 25 ||
         type == 8  ||
         type == 7  ||
         type == 3) {
         return Boolean.FALSE;
      }

      return null;
   }

   /**
    * For the same seven codes the radix comes from SqlTypeMap.toSqlType(10); other types give
    * null.
    */
   @Override
   public Integer getNumPrecRadix(int index) {
      int type = getColumnType(index);

      if (type == -6 ||
         type == 5  ||
         type == 4  ||
         type == 25 ||
         type == 8  ||
         type == 7  ||
         type == 3) {
         return SqlTypeMap.toSqlType(10);
      }

      return null;
   }

   /**
    * The two listed codes get SqlTypeMap.toSqlType(2); every other type falls back to the
    * superclass answer.
    */
   @Override
   public Integer getCharOctetLength(int index) {
      int type = getColumnType(index);

      if (type == -4 ||
         type == 16) {
         return SqlTypeMap.toSqlType(2);
      }

      return super.getCharOctetLength(index);
   }

   @Override
   public Integer getColumnKind(int index) {
      return columns.getType(index).getKind();
   }

   /**
    * Uses the request's own column index, so the requested size agrees with getColumnSize for that
    * column.
    */
   @Override
   public Integer getRequestedColumnSize(ColumnRequest request) {
      int columnIndex = request.getColumnIndex();

      return columns.getType(columnIndex).getSize();
   }

   /**
    * Only the six listed requested data types get a converted code, taken from the request's type
    * code; any other gives null.
    */
   @Override
   public Integer getDataType(ColumnRequest request) {
      switch (request.getDataType()) {
         case -5:
         case 3:
         case 4:
         case 8:
         case 92:
         case 93:
            return SqlTypeMap.toSqlType(request.getTypeCode());

         default:
            return null;
      }
   }

   @Override
   public int getObjectKind() {
      return 2;
   }

   @Override
   public String getKeyName() {
      return "KEY";
   }

   @Override
   public boolean loadFrom(String name, InputStream stream, String encoding)
   throws DriverException {
      return super.loadFrom(name, stream, encoding);
   }

   /**
    * Runs every query on one protocol instance in a fixed order and builds one CassandraSchema per
    * keyspace. The column rows of a table are collected and sorted, then bound by bindColumnGroup
    * when the next table starts. A keyspace's schema object is built only after its last table is
    * bound, because loadObjects reads the nested tables that binding adds to the tables map.
    */
   @Override
   protected void loadMetadata(Request request) {
      CassandraSession connection = (CassandraSession)request;

      // Table meta data objects indexed by keyspace.tablename
      HashMap<String,TableDefinition> tables = new HashMap<>();

      // Schema names that have no schema object yet
      ArrayList<String> schemaNames = new ArrayList<>();
      String schemaName;
      String currentKeyspace = null;
      String currentTable = null;

      // collect all column metadata into its table object
      ArrayList<CassandraSchema>  schemaObjects = new ArrayList<>();
      String[]        columnItem;
      // Holds the table names of the keyspace being read, plus a table$column tag for each outer
      // collection; it is handed to loadObjects when that keyspace ends.
      ArrayList<String>          columnGroup = new ArrayList<>();
      // Holds the rows of the current table in key order; partitionKeyCount and clusteringColCount
      // mark the two key zones at its front.
      ArrayList<String[]>        columnRows = new ArrayList<>();
      // The last accepted column row; a change of keyspace or table against it starts a new group.
      String[]        prevColumnRow = null;
      int             partitionKeyCount = 0;
      int             clusteringColCount = 0;
      String          currentIndex = null;

      // A schema is flagged as the default when its name equals this keyspace, ignoring case.
      String          defaultSchema =  connection.getConfig().getKeyspaceName();

      CassandraProtocol protocol = CassandraProtocol.create(connection.channel,
                                                            null);
      AbstractValueHandler textReader  = protocol.createTextHandler();
      AbstractValueHandler intReader = protocol.createIntHandler();

      // Both must run before the column query: expandTypeName needs userTypeDefinitions to be
      // non-null, and indexKinds supplies each column's index kind.
      if (connection.schemaAvailable) {
         loadUserTypes(connection);
         loadIndexKinds(connection);
      }

      // Load all keyspaces (schema names)
      int         rowCount = protocol.executeQuery( keyspacesQuery );
      // Each keyspace is registered with no table and kept in schemaNames until its schema object
      // is built, so keyspaces with no columns still get one at the end.
      for (int i = 0; i < rowCount; i++) {
         schemaName = (String)textReader.readValue( protocol.serializer );
         tableRegistry.register(schemaName, null, null);
         schemaNames.add(schemaName);
         protocol.nextRow();
      }

      rowCount = protocol.executeQuery(tablesQuery);
      String schema, tableName, comment;
      String key;
      // A keyspace seen first in the tables result is added as well, so it gets a schema object
      // even when no keyspace row named it.
      for (int i = 0; i < rowCount; i++) {
         schema = (String)textReader.readValue( protocol.serializer );
         if (!schemaNames.contains(schema)) {
            schemaNames.add(schema);
         }
         tableName = (String)textReader.readValue( protocol.serializer );

         comment = (String)textReader.readValue( protocol.serializer );
         if ( "unused".equals(comment) ) {
            // Skip column families marked as unused
            protocol.nextRow();
            continue;
         }

         key = schema + '.' + tableName;

         // Tables are keyed schema.table. A repeated key keeps its first definition, but it is
         // still registered again below.
         TableDefinition table = tables.get(key);
         if (table == null) {
            table = new TableDefinition(schema, tableName, comment, columns);
            tables.put(key, table);
         }

         tableRegistry.register(schema, tableName, null);

         protocol.nextRow();
      }
      protocol.flush();

      String totalRow1 = "";
      String totalRow2 = "";

      // Positions in a column row
      final int schemaIndex = 0;
      final int tableIndex = 1;
      final int columnIndex = 2;
      final int typeIndex = 3;
      final int kindIndex = 4;
      final int indexKindIndex = 5;
      final int sortIndex = 6;

      // Read schema columns and derive virtual columns for collections
      currentKeyspace = "";
      // Groups are found by comparing each row with the previous accepted one, so the rows of one
      // table, and of one keyspace, are expected to arrive together.
      rowCount = protocol.executeQuery(columnsQuery);
      currentTable = "";
      for (int i = 0; i < rowCount; i++) {

         // Eight slots, of which the seven positions above are used.
         columnItem = new String[8];
         columnItem[schemaIndex] = (String)textReader.readValue(protocol.serializer);
         if (!schemaNames.contains(columnItem[schemaIndex])) {
            schemaNames.add(columnItem[schemaIndex]);
         }
         columnItem[tableIndex] = (String)textReader.readValue(protocol.serializer);
         columnItem[columnIndex] = (String)textReader.readValue(protocol.serializer);

         String fullTypeName = (String)textReader.readValue(protocol.serializer);

         String t = null;
         Integer keyPosition = null;

         // In the newer format the type is CQL text such as map<text, frozen<list<int>>>. Angle
         // brackets become parentheses and spaces and quotes are dropped; parseTypeDefinition,
         // expandTypeName and removeFrozen then give map(text,list(int)).
         if (connection.schemaAvailable) {
            fullTypeName = fullTypeName.replace('<', '(');
            fullTypeName = fullTypeName.replace('>', ')');
            fullTypeName = fullTypeName.replaceAll(" ", "");

            // Identifiers may contain quotes
            fullTypeName = fullTypeName.replaceAll("\"", "");
            t = removeFrozen(expandTypeName(parseTypeDefinition(fullTypeName), columnItem[schemaIndex]));
            columnItem[typeIndex] = t;

            String kind = (String)textReader.readValue(protocol.serializer);
            // Only clustering is renamed; the other kinds are stored exactly as they were read.
            if (kind.equals("clustering")) {
               kind = CLUSTERING_KEY_KIND;
            }
            columnItem[kindIndex] = kind;

            // Position within the partition or clustering key; a null value sorts like 0 below.
            keyPosition = (Integer)intReader.readValue(protocol.serializer);

            String indexKind = null;

            if (indexKinds != null) {
               // Looked up by keyspace.table.column, the same key that loadIndexKinds builds.
               indexKind = indexKinds.get(columnItem[schemaIndex] + "." + columnItem[tableIndex] + "." + columnItem[columnIndex]);
            }

            if (indexKind == null) {
               columnItem[indexKindIndex] = null;
            }
            else {
               columnItem[indexKindIndex] = indexKind;
            }
         }
         else {
            // In the older format the validator holds internal class names, e.g.
            // org.apache.cassandra.db.marshal.MapType(org.apache.cassandra.db.marshal.UTF8Type,org.apache.cassandra.db.marshal.Int32Type),
            // which becomes map(varchar,int) before parsing. No user type expansion runs on this
            // path.
            fullTypeName = shortenTypeNames(fullTypeName);
            t = parseTypeDefinition(fullTypeName);
            columnItem[typeIndex] = t;

            columnItem[kindIndex] = (String)textReader.readValue(protocol.serializer);

            keyPosition = (Integer)intReader.readValue(protocol.serializer);

            String indexOptions = (String)textReader.readValue( protocol.serializer );

            // A missing options value, or the text null, means no index; otherwise the option
            // names pick keys, then values, and else normal.
            if (indexOptions == null || indexOptions.equals("null")) {
               columnItem[indexKindIndex] = null;
            } else {
               if (indexOptions.contains("index_keys")) {
                  columnItem[indexKindIndex] = "keys";
               }
               else if (indexOptions.contains("index_values")) {
                  columnItem[indexKindIndex] = "values";
               } else {
                  columnItem[indexKindIndex] = "normal";
               }
            }
         }

         // Columns of tables not in the tables map, such as those skipped for the "unused"
         // comment, are dropped here. nextRow() is still called for the skipped row.
         key = columnItem[schemaIndex] + '.' + columnItem[tableIndex];
         if (columnItem[columnIndex] == null || columnItem[columnIndex].length() == 0 ||
             tables.get(key) == null) {
            // Skip columns without a name or without a known table
            protocol.nextRow();
            continue;
         }

         // The previous group is bound before this row is placed, so columnRows and both zone
         // counters only ever hold one table.
         if (prevColumnRow != null) {
            String rowKeyspace = columnItem[schemaIndex];
            String rowTable = columnItem[tableIndex];

            // A new table starts: bind the columns of the previous table
            if (!rowKeyspace.equals(prevColumnRow[schemaIndex]) ||
                !rowTable.equals(prevColumnRow[tableIndex])) {
               bindColumnGroup(tables, columnRows);
               columnRows.clear();
               partitionKeyCount = clusteringColCount = 0;
            }
         }

         // When the keyspace changes, the finished keyspace gets its schema object. This comes
         // after the bind above, so that keyspace's nested tables are already in the tables map.
         if (!(currentKeyspace.equals(columnItem[schemaIndex]))) {

            if (!currentKeyspace.equals("")) {
               CassandraSchema schemaObject = new CassandraSchema(this, currentKeyspace.equalsIgnoreCase(defaultSchema));

               schemaObject.loadObjects(currentKeyspace, columnGroup, tables, tableRegistry);
               schemaObjects.add(schemaObject);
               columnGroup.clear();
               schemaNames.remove(currentKeyspace);
            }
            currentKeyspace = columnItem[schemaIndex];
            currentTable = "";
         }

         if (!currentTable.equals(columnItem[tableIndex])) {
            columnGroup.add(columnItem[tableIndex]);
            currentTable = columnItem[tableIndex];
         }

         // parts[0] is the outermost keyword. For map(text,list(int)) the split gives map, text,
         // list and int, and containsCollectionType from index 3 finds list(, so the column is not
         // handled as a plain map.
         String[] parts = t.split("[\\(\\),]");
         String innermostType = parts[0];
         // An outer map with scalar key and value gets registry entries for its relational table
         // and for keycol and valuecol, and its tag joins the keyspace's table list. For example,
         // column prefs of table users gives the tag users$prefs and the relational name
         // users_prefs.
         if ("map".equals(innermostType) && !containsCollectionType(t, "map".length())) {
            String tableTag = columnItem[tableIndex]+"$"+columnItem[columnIndex];
            String relationalTable = columnItem[tableIndex]+"_"+columnItem[columnIndex];
            tableRegistry.registerCollection(columnItem[schemaIndex], tableTag, relationalTable, null);
            tableRegistry.registerCollection(columnItem[schemaIndex], tableTag, relationalTable, KEY_COLUMN_NAME);
            tableRegistry.registerCollection(columnItem[schemaIndex], tableTag, relationalTable, VALUE_COLUMN_NAME);
            columnGroup.add(tableTag);
         }
         else if ("list".equals(innermostType) && !containsCollectionType(t, "list".length())) {
            String tableTag = columnItem[tableIndex]+"$"+columnItem[columnIndex];
            String relationalTable = columnItem[tableIndex]+"_"+columnItem[columnIndex];
            tableRegistry.registerCollection(columnItem[schemaIndex], tableTag, relationalTable, null);
            tableRegistry.registerCollection(columnItem[schemaIndex], tableTag, relationalTable, columnItem[columnIndex]);
            tableRegistry.registerCollection(columnItem[schemaIndex], tableTag, relationalTable, CURRENT_LIST_INDEX_COLUMN);
            columnGroup.add(tableTag);
         }
         else if ("set".equals(innermostType) && !containsCollectionType(t, "set".length())) {
            String tableTag = columnItem[tableIndex]+"$"+columnItem[columnIndex];
            String relationalTable = columnItem[tableIndex]+"_"+columnItem[columnIndex];
            tableRegistry.registerCollection(columnItem[schemaIndex], tableTag, relationalTable, null);
            tableRegistry.registerCollection(columnItem[schemaIndex], tableTag, relationalTable, columnItem[columnIndex]);
            columnGroup.add(tableTag);
         }
         else if ("tuple".equals(innermostType) || "usertype".equals(innermostType)
                  || containsCollectionType(t, 3)) {
            // Nested types are registered when the column group is bound
         }
         else { // a fully reduced (scalar) primitive type
            tableRegistry.register(columnItem[schemaIndex], columnItem[tableIndex], columnItem[columnIndex]);
         }

         // Regular and static columns go to the end in arrival order, and key columns are inserted
         // ahead of them. A group therefore always reads: partition keys by position, then
         // clustering and every other kind by position, then regular and static columns.
         if (REGULAR_KIND.equals(columnItem[kindIndex]) || "static".equals(columnItem[kindIndex])) {
            columnItem[sortIndex] = ""; // no sort string
            columnRows.add(columnItem);
         }
         else {
            String sort;
            // Missing or zero positions sort as 00. Positions are padded to two digits so that
            // string order matches numeric order: 3 becomes 03 and sorts before 12.
            if (keyPosition == null || keyPosition.intValue() == 0) {
               sort = "00";
               columnItem[sortIndex] = "00";
            }
            else {
               sort = keyPosition.toString();
               if (sort.length() == 1) {
                  sort = "0" + sort;
               }
               columnItem[sortIndex] = sort;
            }

            int nextIndex;
            String nextSort;
            // The scan stops at the first entry whose sort string is greater, so equal strings
            // keep their arrival order. Example: partition keys at positions 1 and then 0 give 01
            // first; 00 is then inserted at index 0, leaving 00, 01.
            if (PARTITION_KEY_KIND.equals(columnItem[kindIndex])) {
               // Insert this column in sort order in partition key zone
               for (nextIndex = 0; nextIndex < partitionKeyCount; nextIndex++) {
                  nextSort = columnRows.get(nextIndex)[sortIndex];
                  if (0 < nextSort.compareTo(sort)) {
                     break;
                  }
               }

               columnRows.add(nextIndex, columnItem);
               partitionKeyCount++;
            }
            else {
               // Insert this column in sort order in clustering column zone
               for (nextIndex = partitionKeyCount;
               nextIndex < (clusteringColCount + partitionKeyCount);
               nextIndex++) {
                  nextSort = columnRows.get(nextIndex)[sortIndex];
                  if (0 < nextSort.compareTo(sort)) {
                     break;
                  }
               }

               columnRows.add(nextIndex, columnItem);
               clusteringColCount++;
            }
         }
         prevColumnRow = columnItem;
         protocol.nextRow();
      }

      // Binds the group still open when the rows run out; an empty list returns at once.
      bindColumnGroup(tables, columnRows);
      protocol.flush();

      // The last keyspace read is closed here, because the loop closes a keyspace only when the
      // next one starts.
      CassandraSchema schemaObject = new CassandraSchema(this, currentKeyspace.equalsIgnoreCase(defaultSchema));
      schemaObject.loadObjects(currentKeyspace, columnGroup, tables, tableRegistry);
      schemaNames.remove(currentKeyspace);
      schemaObjects.add(schemaObject);
      // Create schema objects for the remaining schemas, which have no columns
      for (String s: schemaNames) {
         schemaObject = new CassandraSchema(this, s.equalsIgnoreCase(defaultSchema));
         schemaObject.loadObjects(s, noColumns, tables, tableRegistry);
         schemaObjects.add(schemaObject);
      }
      // Hands every built schema object to the superclass.
      setObjects(schemaObjects);
   }


   // A column group is the columns of a single table. Collection columns
   // get nested tables, tuple and user type columns are flattened.
   private final void bindColumnGroup(HashMap<String,TableDefinition> tables,
                                      ArrayList<String[]> columnGroup) {
      // Rows arrive from loadMetadata with the key columns first. The parent key copy below
      // depends on that: each nested table copies the leading key columns of table.columns and
      // stops at the first non-key, and by the time a collection row is reached, all the key
      // columns have been added.
      String[] parts;
      String   key;
      String   schemaName;
      String   tableName;
      String   columnName;
      String   typeSpec;
      String   typeName;
      String   t;
      TableDefinition table;
      TableDefinition nestedTable;
      int      anchor;
      boolean  indexed;
      boolean  partitionKey;
      boolean  partitioned;

      if (columnGroup.isEmpty()) {
         return;
      }

      // The parent table must have been registered before call
      key = columnGroup.get(0)[0] + '.' + columnGroup.get(0)[1];
      // One lookup serves the whole group, since every row has the same keyspace and table; if the
      // table is missing, every row is skipped.
      table = tables.get(key);

      for (String[] row: columnGroup) {
         if (null == table) {
            continue;
         }

         final int schemaIndex = 0;
         final int tableIndex = 1;
         final int columnIndex = 2;
         final int typeIndex = 3;
         final int kindIndex = 4;
         final int indexKindIndex = 5;
         schemaName = row[schemaIndex];
         tableName = row[tableIndex];
         columnName = row[columnIndex];
         t = row[typeIndex];
         typeSpec = row[typeIndex];

         // Splitting on parentheses and commas flattens the spec:
         // usertype[addr](street:text,zip:int) gives usertype[addr], street:text and zip:int. The
         // keyword then loses any dotted prefix before its last dot.
         parts = typeSpec.split("[\\(\\),]");
         t = parts[0].substring(parts[0].lastIndexOf('.')+1);

         // A composite type nested inside the outer type
         if (containsCollectionType(typeSpec, t.length())) {
            // A column such as map(text,list(int)) stays one nested column that carries the whole
            // spec, instead of getting a nested table.
            partitionKey = row[kindIndex].equals(PARTITION_KEY_KIND);
            partitioned = partitionKey || row[kindIndex].equals(CLUSTERING_KEY_KIND);
            tableRegistry.register(schemaName, tableName, columnName);
            table.addNestedColumn(columnName, typeSpec, row[indexKindIndex]!=null,
                                  partitioned, partitionKey, columnName);
            continue;
         }
         // Example: column prefs of type map(text,int) in table users gets a nested table named by
         // the registry from users$prefs, copies of the parent keys prefixed users_, a keycol of
         // type text and a valuecol of type int.
         if ("map".equals(t)) // Outer map => create a nested table for it
              {
            String tableTag = tableName + '$' + columnName;
            String newTableName = tableRegistry.generateName(schemaName, tableTag);
            nestedTable = new TableDefinition(table, newTableName, columnName, TableDefinition.KIND_MAP,
                                              columns);

            // Copy the key columns of the parent table into the nested table
            for (TableDefinition.ColumnDefinition colDef: table.columns) {
               // The copies are named with the parent table as a prefix, e.g. users_id, and the
               // copying stops at the first non-key column.
               if (colDef.isKey) {
                  String resolvedKeyColumn = tableName + "_" + colDef.name;
                  tableRegistry.register(schemaName, tableTag, resolvedKeyColumn);
                  nestedTable.addColumnFrom(resolvedKeyColumn, colDef);
               }
               else {
                  break;
               }
            }

            key = schemaName + '.' + newTableName;
            tables.put(key, nestedTable);

           boolean isIndexed = false;
           boolean isValueIndexed = false;
           // A keys index marks keycol as indexed and a values index marks valuecol; a joined kind
           // such as keys,values marks both.
           if (row[indexKindIndex] != null) {
             isIndexed = row[indexKindIndex].contains("keys");
             isValueIndexed = row[indexKindIndex].contains("values");
           }

           nestedTable.addPlainColumn(KEY_COLUMN_NAME, parts[1],
             isIndexed, true, false, columnName+MAP_KEY_SUFFIX);
           nestedTable.addPlainColumn(VALUE_COLUMN_NAME, parts[2],
             isValueIndexed, false, false, columnName+MAP_VALUE_SUFFIX);
         }
         else if ("list".equals(t)) // Outer list => create a nested table for it
              {
            String tableTag = tableName + '$' + columnName;
            String newTableName = tableRegistry.generateName(schemaName, tableTag);

            nestedTable = new TableDefinition(table, newTableName, columnName,
                                              TableDefinition.KIND_LIST, columns);

            // Copies the parent's leading keys the same way as for maps.
            for (TableDefinition.ColumnDefinition colDef: table.columns) {
               if (colDef.isKey) {
                  String resolvedKeyColumn = tableName + "_" + colDef.name;
                  tableRegistry.register(schemaName, tableTag, resolvedKeyColumn);
                  nestedTable.addColumnFrom(resolvedKeyColumn, colDef);
               }
               else {
                  break;
               }
            }

            key = schemaName + '.' + newTableName;
            tables.put(key, nestedTable);

            typeName = parts[1];

            // The element column keeps the source column name and is indexed when any index
            // exists; current_list_index is an int column that is never indexed.
            nestedTable.addPlainColumn(columnName,
               typeName, row[indexKindIndex]!=null, true, false, columnName+LIST_SUFFIX);
            nestedTable.addPlainColumn(CURRENT_LIST_INDEX_COLUMN,
               "int", false, true, false, CURRENT_LIST_INDEX_COLUMN+LIST_ID_SUFFIX);
         }
         else if ("set".equals(t)) // Outer set => create a nested table for it
              {
            String tableTag = tableName + '$' + columnName;
            String newTableName = tableRegistry.generateName(schemaName, tableTag);

            nestedTable = new TableDefinition(table, newTableName, columnName,
                                              TableDefinition.KIND_SET, columns);

            for (TableDefinition.ColumnDefinition colDef: table.columns) {
               if (colDef.isKey) {
                  String resolvedKeyColumn = tableName + "_" + colDef.name;
                  tableRegistry.register(schemaName, tableTag, resolvedKeyColumn);
                  nestedTable.addColumnFrom(resolvedKeyColumn, colDef);
               }
               else {
                  break;
               }
            }

            key = schemaName + '.' + newTableName;
            tables.put(key, nestedTable);

            typeName = parts[1];

            // Any index on the set column marks its element column as indexed.
            nestedTable.addPlainColumn(columnName, typeName,
                                       row[indexKindIndex] != null, true, false, columnName+SET_SUFFIX);
         }
         else {
            // Without a tuple type (protocol V2) the column is dropped like other unknown types.
            if ("tuple".equals(t) && null != columns.findType(t)) // one column per tuple field
                 {
               // The tuple column's index flag and key roles apply to every field column made from
               // it.
               indexed = row[indexKindIndex] != null;
               partitionKey = row[kindIndex].equals(PARTITION_KEY_KIND);
               partitioned = partitionKey || row[kindIndex].equals(CLUSTERING_KEY_KIND);
               // Fields are numbered from 1: tuple(int,text) on column pt gives pt_1 int and pt_2
               // text, and each is given its number and the field total of 2.
               for (int fNum = 1; fNum < parts.length; fNum++) {
                  String tupleColumn = columnName + '_' + fNum;
                  tableRegistry.register(schemaName, tableName, tupleColumn);
                  table.addTupleColumn(tupleColumn, parts[fNum], indexed, partitioned, partitionKey, columnName, fNum, parts.length-1);
               }
            } else if (t.startsWith("usertype["))
                 // one column per user type field
            {
               indexed = row[indexKindIndex] != null;
               partitionKey = row[kindIndex].equals(PARTITION_KEY_KIND);
               partitioned = partitionKey || row[kindIndex].equals(CLUSTERING_KEY_KIND);
               // Each name:type field becomes column_field, e.g. home_street of type text for
               // field street of column home; a part without a colon is skipped.
               for (int fNum = 1; fNum < parts.length; fNum++) {
                  typeSpec = parts[fNum];
                  anchor = typeSpec.indexOf(':');
                  if (anchor >= 0) {
                     String fieldName = typeSpec.substring(0, anchor);
                     String udtColumn = columnName + '_' + fieldName;
                     tableRegistry.register(schemaName, tableName, udtColumn);
                     table.addUdtColumn(udtColumn, typeSpec.substring(anchor+1),
                                        indexed, partitioned, partitionKey, fieldName, columnName);
                  }
               }
            } else {
               // Any other type becomes one plain column whose type is the bare keyword.
               partitionKey = row[kindIndex].equals(PARTITION_KEY_KIND);
               partitioned = partitionKey || row[kindIndex].equals(CLUSTERING_KEY_KIND);
               table.addColumn(columnName, t, row[indexKindIndex]!=null, partitioned, partitionKey, columnName);
            }
         }
      }
   }
   // Alter the type name for known composite types
   private final String shortenTypeNames(String fullTypeName) {
      StringBuilder builder = new StringBuilder(fullTypeName);

      // The composite names are rewritten first. Each find carries the full package prefix and no
      // replacement does, so a name already replaced never matches again; UTF8Type is rewritten
      // before the bare Text name.
      replaceAllOccurrences(builder, USER_TYPE_NAME, "usertype");
      replaceAllOccurrences(builder, SET_TYPE_NAME, "set");
      replaceAllOccurrences(builder, MAP_TYPE_NAME, "map");
      replaceAllOccurrences(builder, LIST_TYPE_NAME, "list");
      replaceAllOccurrences(builder, TUPLE_TYPE_NAME, "tuple");
      replaceAllOccurrences(builder, FROZEN_TYPE_NAME, "frozen");
      replaceAllOccurrences(builder, REVERSED_TYPE_NAME, "reversed");

      // Replace the internal names of the scalar types
      replaceAllOccurrences(builder, ASCII_TYPE_NAME, "ascii");
      replaceAllOccurrences(builder, LONG_TYPE_NAME, "bigint");
      replaceAllOccurrences(builder, BYTES_TYPE_NAME, "blob");
      replaceAllOccurrences(builder, BOOLEAN_TYPE_NAME, "boolean");
      replaceAllOccurrences(builder, COUNTER_TYPE_NAME, "counter");
      replaceAllOccurrences(builder, DECIMAL_TYPE_NAME, "decimal");
      replaceAllOccurrences(builder, DOUBLE_TYPE_NAME, "double");
      replaceAllOccurrences(builder, FLOAT_TYPE_NAME, "float");
      replaceAllOccurrences(builder, INET_TYPE_NAME, "INET");
      replaceAllOccurrences(builder, INT32_TYPE_NAME, "int");
      replaceAllOccurrences(builder, TIMESTAMP_TYPE_NAME, "timestamp");
      replaceAllOccurrences(builder, UUID_TYPE_NAME, "uuid");
      replaceAllOccurrences(builder, TIMEUUID_TYPE_NAME, "timeuuid");
      replaceAllOccurrences(builder, UTF8_TYPE_NAME, "varchar");
      replaceAllOccurrences(builder, TEXT_TYPE_NAME, "varchar");
      replaceAllOccurrences(builder, INTEGER_TYPE_NAME, "varint");
      replaceAllOccurrences(builder, SIMPLE_DATE_TYPE_NAME, "date");
      replaceAllOccurrences(builder, TIME_TYPE_NAME, "time");
      replaceAllOccurrences(builder, SHORT_TYPE_NAME, "smallint");
      replaceAllOccurrences(builder, BYTE_TYPE_NAME, "tinyint");

      return builder.toString();
   }

   /**
    * Replaces matches from the end toward the start; after each replacement the backward search
    * restarts from the end of the new text. Example: find ab, replace x, in abab gives abx and
    * then xx.
    */
   public static void replaceAllOccurrences(StringBuilder builder, String find, String replace) {
      int offset = builder.lastIndexOf(find);
      while (offset != -1) {
         builder.replace(offset, offset + find.length(), replace);
         offset = builder.lastIndexOf(find, offset + replace.length());
      }
   }

   // Returns the position after the identifier that starts at offs
   public static int skipIdentifier(String typeSpec, int offs) {
      // Stops at the first character that is not a letter, digit or underscore, or at the string
      // length; when the character at offs is already not one of these, offs comes back unchanged.
      // offs must be below the length. Example: in map(text,int), starting from 4, it returns 8.
      char c = typeSpec.charAt(offs);
      while (Character.isLetterOrDigit(c) || (c == '_')) {
         offs++;
         if (offs >= typeSpec.length()) {
            break;
         }
         c = typeSpec.charAt(offs);
      }
      return offs;
   }

   // Convert composite type names to a synthetic SQL format:
   //        usertype[<typename>](<comma-separated name:type pairs>)
   //        tuple(value,value,...)
   //        map(value,value)
   //        list(value)
   //        set(value)
   private final String parseTypeDefinition(String typeSpec) {
      // Only a spec containing an open paren is parsed; the keyword at its start picks the
      // handler, which rewrites p.text in place. Example: map(text,frozen(list(int))) becomes
      // map(text,list(int)). A spec with a paren but any other keyword comes back unchanged.
      ParseCursor p = null;

      if (-1 != typeSpec.indexOf('(')) {
         if (typeSpec.startsWith("usertype(")) {
            p =  new ParseCursor(typeSpec, 0, "usertype".length());
            parseUserType(p);
         }
         else if (typeSpec.startsWith("set(")) {
            p =  new ParseCursor(typeSpec, 0, "set".length());
            parseCollection(p);
         }
         else if (typeSpec.startsWith("map(")) {
            p =  new ParseCursor(typeSpec, 0, "map".length());
            parseCollection(p);
         }
         else if (typeSpec.startsWith("list(")) {
            p =  new ParseCursor(typeSpec, 0, "list".length());
            parseCollection(p);
         }
         else if (typeSpec.startsWith("tuple(")) {
            p =  new ParseCursor(typeSpec, 0, "tuple".length());
            parseCollection(p);
         }
         else if (typeSpec.startsWith("frozen(")) {
            p =  new ParseCursor(typeSpec, 0, "frozen".length());
            parseWrapped(p);
         }
         else if (typeSpec.startsWith("reversed(")) {
            p =  new ParseCursor(typeSpec, 0, "reversed".length());
            parseWrapped(p);
         }

         // Everything else is a simple scalar

         if (p != null) {
            typeSpec = p.text;
         }
      }

      return typeSpec;
   }

   // Decode the user-type composite into a synthetic SQL format:
   //      - The decoded type name, enclosed in []
   //      - The comma-separated name:type pairs, with the field names
   //        decoded from hexadecimal
   //      - A closing paren
   final void parseUserType(ParseCursor p) {

      // Moves past the keyword and its open paren. The old text is kept so that the part after the
      // hex name can be joined on once the head is rewritten into the usertype[name]( form.
      p.position += p.width + 1;
      String undecodedText = p.text;

      // Skip the keyspace and decode the hex-encoded type name
      int anchor = p.text.indexOf(',', p.position) + 1;
      int anchor2 = p.text.indexOf(',', anchor);
      String udtTypeName = hexDecode(p.text.substring(anchor, anchor2));
      p.text = undecodedText.substring(0, p.position - 1) + '[' +
                udtTypeName + "](" + undecodedText.substring(anchor2 + 1);
      // Position was just after usertype(. The rewrite inserted the decoded name and ], so the
      // position now lands on the ( before the first field.
      p.position += udtTypeName.length() + 1;

      // Each pass handles one name:type field, starting one past the ( or the comma. The loop
      // continues while a comma follows the field type, and the closing ) is stepped over at the
      // end.
      do {
         // Advance before field name
         p.position++;

         // The field name is a hexadecimal-encoded text literal.
         anchor = p.position;
         String textSpec = p.text;
         int colon = p.text.indexOf(':', p.position);
         String hexName = p.text.substring(p.position, colon);
         String fieldName = hexDecode(hexName);
         // The hex name at position is replaced by its decoded text. Position then skips the
         // decoded name and the colon.
         p.text = p.text.substring(0, p.position) + fieldName + p.text.substring(colon);
         p.position = anchor + fieldName.length() + 1;

         // The field type is parsed in place, with width set to its keyword's length, so nested
         // collections, wrappers and user types are rewritten recursively.
         if (p.text.startsWith("map(", p.position)) {
            p.width = "map".length();
            parseCollection(p);
         }
         else if (p.text.startsWith("set(", p.position)) {
            p.width = "set".length();
            parseCollection(p);
         }
         else if (p.text.startsWith("list(", p.position)) {
            p.width = "list".length();
            parseCollection(p);
         }
         else if (p.text.startsWith("tuple(", p.position)) {
            p.width = "tuple".length();
            parseCollection(p);
         }
         else if (p.text.startsWith("frozen(", p.position)) {
            p.width = "frozen".length();
            parseWrapped(p);
         }
         else if (p.text.startsWith("reversed(", p.position)) {
            p.width = "reversed".length();
            parseWrapped(p);
         }
         else if (p.text.startsWith("usertype(", p.position)) {
            p.width = "usertype".length();
            parseUserType(p);
         }

         else {
            // Everything else is a simple scalar
            p.position = skipIdentifier(p.text, p.position);
         }

      } while (p.text.charAt(p.position) == ',');

      p.position++;

   }

   final void parseCollection(ParseCursor p) {

      // On entry the position is on the keyword and width is its length, so this lands on the open
      // paren; the loop ends on the closing paren, which is then stepped over. Example for
      // list(int) at 0: position 4 is (, int runs to 8, which is ), and the result position is 9.
      p.position += p.width;

      do {
         // Advance before the element type
         p.position++;

         if (p.text.startsWith("map(", p.position)) {
            p.width = "map".length();
            parseCollection(p);
         }
         else if (p.text.startsWith("set(", p.position)) {
            p.width = "set".length();
            parseCollection(p);
         }
         else if (p.text.startsWith("list(", p.position)) {
            p.width = "list".length();
            parseCollection(p);
         }
         else if (p.text.startsWith("tuple(", p.position)) {
            p.width = "tuple".length();
            parseCollection(p);
         }
         else if (p.text.startsWith("frozen(", p.position)) {
            p.width = "frozen".length();
            parseWrapped(p);
         }
         else if (p.text.startsWith("reversed(", p.position)) {
            p.width = "reversed".length();
            parseWrapped(p);
         }
         else if (p.text.startsWith("usertype(", p.position)) {
            p.width = "usertype".length();
            parseUserType(p);
         }
         else {
            // Everything else is a simple scalar
            p.position = skipIdentifier(p.text, p.position);
         }

      } while (p.text.charAt(p.position) == ',');

      p.position++;
   }

   // Remove a wrapper such as frozen(...) and its closing paren
   final void parseWrapped(ParseCursor p) {
      // Width grows by one to cover the open paren, and the keyword and paren are cut out, leaving
      // the position on the wrapped type. Once that type is parsed, the position is on the
      // matching closing paren, which is cut too. Example: frozen(list(int)) becomes list(int),
      // with the position at 9.
      p.width++;
      p.text = p.text.substring(0, p.position) +
                    p.text.substring(p.position + p.width);
      if (p.text.startsWith("map(", p.position)) {
         p.width = "map".length();
         parseCollection(p);
      }
      else if (p.text.startsWith("set(", p.position)) {
         p.width = "set".length();
         parseCollection(p);
      }
      else if (p.text.startsWith("list(", p.position)) {
         p.width = "list".length();
         parseCollection(p);
      }
      else if (p.text.startsWith("tuple(", p.position)) {
         p.width = "tuple".length();
         parseCollection(p);
      }
      else if (p.text.startsWith("frozen(", p.position)) {
         p.width = "frozen".length();
         parseWrapped(p);
      }
      else if (p.text.startsWith("reversed(", p.position)) {
         p.width = "reversed".length();
         parseWrapped(p);
      }
      else if (p.text.startsWith("usertype(", p.position)) {
         p.width = "usertype".length();
         parseUserType(p);
      }
      else {
         // Everything else is a simple scalar
         p.position = skipIdentifier(p.text, p.position);
      }
      p.text = p.text.substring(0, p.position) +
                    p.text.substring(p.position+1);
   }

   // Parse state: the text being rewritten, the current position and the
   // length of the type keyword at that position
   class ParseCursor
   {
      /**
       * Rewritten as wrappers are cut and user type names decoded, so position always refers to
       * the current text.
       */
      String text;
      int position;
      int width;
      int spare;

      /**
       * count is the starting position.
       */
      ParseCursor(String text, int count, int width) {
         this.text = text;
         this.position = count;
         this.width = width;
      }
   }

   // Decodes pairs of lowercase hex digits into characters
   static String hexDecode(String textBits) {
      int textLength = textBits.length();
      StringBuilder outbuf = new StringBuilder(textLength);
      int i = 0;
      while (i < textLength) {
         // The first digit's index is shifted left four bits and ORed with the second digit's
         // index, e.g. 4 and 1 give (4 << 4) | 1 = 65; the input therefore needs an even length.
         outbuf.append((char) ((HEX_DIGITS.indexOf(textBits.charAt(i)) << 4) | HEX_DIGITS.indexOf(textBits.charAt(i + 1))));
         i += 2;
      }
      return outbuf.toString();
   }

   @Override
   public String getDatabaseVersion() {
      return connectionInfo.getDatabaseVersion();
   }

   @Override
   public String getAdapterName() {
      return CassandraAdapter.PRODUCT_NAME;
   }

   @Override
   public boolean supportsCatalogs() {
      return false;
   }

   /**
    * Reads the registry entry one past index.
    */
   @Override
   public String getNextColumnName(int index) {
      return columns.getType(index + 1).getName();
   }

   @Override
   public int getTotalColumnCount() {
      return columns.getTypeCount();
   }

   /**
    * An empty schema object, not flagged as the default keyspace.
    */
   @Override
   protected SchemaMetadata createSchema() {
      return new CassandraSchema(this, false);
   }

   // Split at the commas that are not inside parentheses
   final String[] splitTopLevel(String text) {
      // Counts the nesting depth so that commas inside a composite stay in its part:
      // int,map(text,int),text gives int, map(text,int) and text. An empty string gives one empty
      // part.
      ArrayList<String> parts = new ArrayList<>();
      int length = text.length();
      int start = 0;
      int nesting = 0;
      for (int i = 0; i < length; i++) {
         char c = text.charAt(i);
         if (c == ',') {
            if (nesting == 0) {
               parts.add(text.substring(start, i));
               start = i+1;
            }
         }
         else if (c == '(') {
            nesting++;
         }
         else if (c == ')') {
            nesting--;
         }
      }
      parts.add(text.substring(start, length));

      return parts.toArray(new String[parts.size()]);
   }

   /**
    * Reads every user type, then resolves the field types until each type has a synthetic
    * definition, retrying any type that depends on one not yet resolved. It must run before
    * loadMetadata's column loop, which expands column types against userTypeDefinitions.
    */
   private final void loadUserTypes(CassandraSession connection) {
      CassandraProtocol protocol = CassandraProtocol.create(connection.channel, null);

      final int keyspaceName = 0;
      final int typeName = 1;
      final int fieldNames = 2;
      final int fieldTypes = 3;

      AbstractValueHandler textReader  = protocol.createTextHandler();
      // The list codec is set up for list(text), so the field names and the field types each come
      // back as one string.
      AbstractValueHandler listReader = columns.getCodecByName("list");
      listReader.parseTypeArguments("list(text)", 4);

      String part;
      int rowCount = protocol.executeQuery( typesQuery);
      ArrayList<String[]> udts = new ArrayList<>();

      for (int i = 0; i < rowCount; i++) {
         String[] udt = new String[4];
         udt[keyspaceName] = (String)textReader.readValue( protocol.serializer );
         udt[typeName] = (String)textReader.readValue( protocol.serializer );

         part = listReader.readString(protocol.serializer);
         // The enclosing first and last characters are dropped, then the quotes and spaces,
         // leaving a comma-separated list.
         part = part.substring(1, part.length() - 1);
         part = part.replaceAll("'", "");
         part = part.replaceAll(" ", "");
         udt[fieldNames] = part;

         part = listReader.readString(protocol.serializer);
         part = part.substring(1, part.length() - 1);
         part = part.replaceAll("'", "");
         part = part.replaceAll(" ", "");
         // Field types get the same rewrite as column types in loadMetadata, with frozen wrappers
         // removed here, before expansion.
         part = part.replace('<', '(');
         part = part.replace('>', ')');
         // Identifiers may contain quotes
         part = part.replaceAll("\"", "");
         part = removeFrozen(part);

         udt[fieldTypes] = part;
         udts.add(udt);
         protocol.nextRow();
      }

      userTypeDefinitions = new HashMap<String,String>();
      StringBuffer buffer = new StringBuffer();

      loadingUserTypes = true;
      // Types retried in a row without one completing. Past a whole round, what is missing is no
      // user type, and from then on unknown words are copied unchanged.
      int stalled = 0;
      // Example: if type a has a field of type b and a is read first, a's expansion returns null,
      // a moves to the end and stalled becomes 1; b then completes, stalled resets to 0, and a
      // completes on its retry using b's stored definition.
      while (udts.size() > 0) {
         String[] udt = udts.get(0);
         buffer.setLength(0);
         buffer.append("usertype[");
         buffer.append(udt[typeName]);
         buffer.append("](");
         // Field names are matched to field types by position; the types are split only at
         // top-level commas, so a map(text,int) field stays whole.
         String[] names = udt[fieldNames].split(",");

         // Build the synthetic type string with a name:type pair per field
         String[] types = splitTopLevel(udt[fieldTypes]);

         boolean completed = true;
         String fieldName;
         String fieldType;

         for (int j = 0; j < types.length; j++) {
            fieldName = names[j];
            fieldType = types[j];
            fieldType = expandTypeName(fieldType, udt[keyspaceName]);
            if (fieldType == null) {
               // One of this type's dependencies is not defined yet.
               completed = false;
               break;
            }
            if (j != 0) {
               buffer.append(',');
            }

            buffer.append(fieldName);
            buffer.append(':');
            buffer.append(fieldType);
         }

         // If we survived to the end, record the completed declaration.
         // Otherwise move to the end of the list and process a different item.
         if (completed) {
            buffer.append(')');
            // Stored under keyspace.type, the same key expandTypeName looks up, so types resolved
            // later can embed this definition.
            userTypeDefinitions.put(udt[keyspaceName] + "." + udt[typeName], buffer.toString());
            udts.remove(0);
            stalled = 0;
         }
         else {
            udts.add(udts.remove(0));
            // Once more consecutive retries fail than there are types left, clearing
            // loadingUserTypes makes expandTypeName copy unknown words instead of returning null,
            // so each remaining type completes on its next pass and the loop ends.
            if (++stalled > udts.size()) {
               loadingUserTypes = false;
            }
         }
      }
      // Cleared here as well, for the case where the loop ended with the flag still set.
      loadingUserTypes = false;
   }

   /**
    * Builds indexKinds from the indexes table: each row gives keyspace, table and an options map,
    * from which the target column and the index kind are cut. A column with several indexes gets
    * its kinds joined by commas, e.g. keys,values.
    */
   private final void loadIndexKinds(CassandraSession connection) {
      CassandraProtocol protocol = CassandraProtocol.create(connection.channel, null);

      int rowCount = protocol.executeQuery(indexesQuery);
      AbstractValueHandler textReader  = protocol.createTextHandler();
      AbstractValueHandler mapReader = columns.getCodecByName("map");
      mapReader.parseTypeArguments("map(text,text)", 3);
      String existingKinds;
      String key;
      String text;
      // Only the text after this marker is used; a row whose options lack it adds nothing.
      String prefix = "'target': '";
      String type;

      // With no index rows, indexKinds stays null, and loadMetadata checks for that before any
      // lookup.
      if (rowCount > 0) {
         indexKinds = new HashMap<String,String>();
         for (int i = 0; i < rowCount; i++) {
            text = (String)textReader.readValue( protocol.serializer );
            key = text;
            text = (String)textReader.readValue( protocol.serializer );
            key = key + "." + text;
            text = mapReader.readString(protocol.serializer);

            int anchor = text.indexOf(prefix);
            if (anchor != -1) {
               text = text.substring(anchor + prefix.length());
               // keys( and values( targets lose the prefix and their last three characters; other
               // targets lose their last two.
               if (text.startsWith("keys(")) {
                  type = "keys";
                  text = text.substring("keys(".length(), text.length() - 3);
               }
               else if (text.startsWith("values(")) {
                  type = "values";
                  text = text.substring("values(".length(), text.length() - 3);
               }
               else {
                  type = "normal";
                  text = text.substring(0, text.length() - 2);
               }

               key = key + "." + text;

               existingKinds = indexKinds.get(key);
               if (existingKinds == null) {
                  indexKinds.put(key, type);
               }
               else {
                  existingKinds = existingKinds + "," + type;
                  indexKinds.put(key, existingKinds);
               }
            }
            protocol.nextRow();
         }
      }
      protocol.flush();
   }

   // Replace user type names with their synthetic definitions
   private final String expandTypeName(String t, String keyspaceName) {
      // Scans t word by word, copying punctuation and known scalar names and replacing any other
      // word with that keyspace's user type definition. Outside loading, when no definitions
      // exist, t comes back unchanged. Example: map(text,address) in keyspace ks becomes
      // map(text,usertype[address](...)) when ks.address is defined.
      if (userTypeDefinitions.size() == 0 && !loadingUserTypes) {
         return t;
      }

      if (scratchBuffer == null) {
         scratchBuffer = new StringBuffer();
      }
      else {
         scratchBuffer.setLength(0);
      }

      int offs = 0;
      int n = t.length();
      char c;
      String word;
      String definition;
      int savePos;

      while (offs < n) {
         c = t.charAt(offs);

         if (Character.isLetterOrDigit(c) || (c == '_')) {
            // It's an identifier
            savePos = offs;
            offs = skipIdentifier(t, offs);
            word = t.substring(savePos, offs);

            // The word frozen is dropped and scanning resumes right after it, so the characters
            // that follow are copied as usual.
            if (word.equalsIgnoreCase("frozen")) {
               // Strip the decoration and continue with the nested type.
               offs = savePos + "frozen".length();
               continue;
            }

            // A word the type registry knows is a scalar and is copied as it is.
            if (null != columns.findType(word)) {
               scratchBuffer.append(word);
            }
            else {
               // The word is *not* a scalar type, so it must be a composite
               // name.
               definition = userTypeDefinitions.get(keyspaceName + "." + word);
               // While loadUserTypes runs, a null result means "not defined yet", and it retries
               // the type later. Otherwise the word is copied unchanged, as with no user types at
               // all. The word "empty" yields the string "null" instead.
               if (definition == null) {
                  if (word.equals("empty")) {
                     return "null";
                  }
                  if (loadingUserTypes) {
                     return null;
                  }
                  definition = word;
               }
               scratchBuffer.append(definition);
            }
         }
         else {
            scratchBuffer.append(c);
            offs++;
         }
      }

      return scratchBuffer.toString();
   }

   // Whether a composite type name occurs at or after initialIndex
   private final boolean containsCollectionType(String t, int initialIndex) {
     // Looks for the open forms of the five composite keywords from initialIndex on. Callers pass
     // the outer keyword's length, so only a nested composite counts: map(text,list(int)) from 3
     // is true, while map(text,int) is false.
     if (   -1 != t.indexOf("tuple(", initialIndex)
         || -1 != t.indexOf("usertype[", initialIndex)
         || -1 != t.indexOf("map(", initialIndex)
         || -1 != t.indexOf("set(", initialIndex)
         || -1 != t.indexOf("list(", initialIndex))
       {
       return true;
     }
     return false;
   }

   /**
    * Strips every frozen( wrapper along with its matching closing paren, starting from the last
    * one so that each inner wrapper goes first. Example: frozen(list(frozen(tuple(int,text))))
    * becomes list(tuple(int,text)).
    */
   private static String removeFrozen(String basicType) {
      int anchor = basicType.lastIndexOf("frozen(");
      if (anchor == -1) {
         return basicType;
      }

      StringBuilder buffer = new StringBuilder(basicType);
      int count;
      int scan;
      char c;

      while (true) {
         // advance beyond the open paren.
         count = 1;
         scan = anchor + "frozen(".length();

         while (true) {
            c = buffer.charAt(scan);
            if (c == ')') {
               count--;
               if (count == 0) {
                  // Found matching paren. Delete it and the frozen( prefix
                  buffer.deleteCharAt(scan);
                  // The closing paren is deleted before the prefix because it lies after anchor;
                  // deleting the prefix first would shift the paren's index.
                  buffer.delete(anchor, anchor + "frozen(".length());
                  break;
               }
            }
            else if (c == '(') {
               count++;
            }

            scan++;
         }

         // If no other levels of this trivial wrapper, we're done.
         anchor = buffer.lastIndexOf("frozen(");
         if (anchor == -1) {
            return buffer.toString();
         }

      }

   }
}
