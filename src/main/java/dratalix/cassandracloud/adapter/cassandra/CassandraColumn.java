package dratalix.cassandracloud.adapter.cassandra;

import java.sql.Types;
import java.util.ArrayList;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;
import dratalix.cassandracloud.adapter.metadata.ColumnMetadata;
import dratalix.cassandracloud.adapter.metadata.SchemaRegistry;
import dratalix.cassandracloud.adapter.metadata.TableMetadata;

/**
 * Column metadata for a Cassandra column, including tuple fields, user defined
 * type elements and columns of collection child tables.
 */
public class CassandraColumn
  extends ColumnMetadata
{
  //------------------------------------------------------------------
  static private String revision = "$Revision: #21 $";
  //------------------------------------------------------------------

  static final int PARTITION_KEY_FLAGS    = 0x01 | 0x80;
  /**
   * Assigned to clustering-key columns of top-level tables and to $LISTID columns of child tables.
   */
  static final int KEY_FLAGS              = 189;

  /**
   * Same bit as the low bit of PARTITION_KEY_FLAGS, so OR-ing it into a partition key's flags
   * changes nothing.
   */
  static final int INDEXED_FLAG           = 0x01;

  //------------------------------------------------------------------
  // Complex field types - need to set some flags for sets & lists
  //------------------------------------------------------------------
  public static final int COMPLEX_NONE       = 0;
  /**
   * A column holds exactly one of these values because each is assigned, never OR-ed. The number
   * is saved to and read back from the metadata file, so renumbering changes how saved files load.
   */
  public static final int COMPLEX_SET        = 1;
  public static final int COMPLEX_LIST       = 2;
  public static final int COMPLEX_LIST_ID    = 4;
  public static final int COMPLEX_MAP_KEY    = 8;
  public static final int COMPLEX_OTHER      = 16;
  public static final int COMPLEX_NESTED     = 32;

  public int complexFieldType;                 // type of collection this field is in
  AbstractValueHandler accessor;               // function to get the value from the container

  public String nativeName;
  public String qualifiedName;
  public String parentQualifiedName;

  /**
   * 0 means the column is not a tuple field. 1 makes the column create the table's shared tuple
   * accessor.
   */
  int tupleIndex;                // Index of this field in the parent tuple object (1-based)
  int numFieldsInTuple;          // Number of fields in the parent tuple object

  String udtElement;             // User defined types are flattened to columns
  
  boolean isIndexed;

  private ColumnType definition;

  ArrayList<Option> options;
  private CassandraColumn parent;               // Pointer to parent column (for child columns)

  boolean isKey;               // Is primary key column
  boolean partitionKey;        // Is partition key column
  boolean isKeyPart;           // Is part of clustering key

  private TableDefinition.ColumnDefinition columnDefinition;
  String nestedType;

  //--------------------------------------------------------------------
  //--------------------------------------------------------------------
  protected CassandraColumn(TableMetadata table, ColumnType definition, int ordinal)
  {
    // The name from the type is provisional; initialize replaces it with the definition's column
    // name.
    super(table, definition.getName(), ordinal);
    this.definition = definition;
    size = definition.getSize();
    flagSet = definition.isFlagSet();
    // initialize resets flags to 0 and recomputes them from key and index state.
    flags = definition.getOffset();
    codec = definition.getCodec();
  }   
  
  //--------------------------------------------------------------------
  //--------------------------------------------------------------------
  @Override
  public int getDataType()
  {
    return definition.getTypeId();
  }
 
  //--------------------------------------------------------------------
  //--------------------------------------------------------------------
  protected void initialize(CassandraMetadata metadata, TableDefinition tableDefinition, TableDefinition.ColumnDefinition column, SchemaRegistry _unused)
  {
    // Captured before definition is replaced below, so the character-size check uses the
    // constructor's type code.
    int typeId = definition.getTypeCode();

    this.isKey = column.isKey;
    this.partitionKey = column.isPartitionKey;
    this.columnDefinition = column;
    this.nestedType = column.nestedType;
    // May be replaced below when the column belongs to a child table and its native name has a $
    // suffix.
    if (nestedType != null)
      complexFieldType = COMPLEX_NESTED;
    
    // For complex types, stuff Cassandra's native name in the common field.
    if (0 != column.tupleIndex)
    {
      this.nativeName = column.nativeName;
      this.tupleIndex = column.tupleIndex;
      this.numFieldsInTuple = column.numFieldsInTuple;
    }

    if (null != column.udtElement)
    {
      this.nativeName = column.nativeName;
      this.udtElement = column.udtElement;
    }

    this.isIndexed = column.isIndexed;

    // From here on, size, variable length, codecs and refresh use the registered type, not the
    // constructor's.
    this.definition = metadata.columns.findType(this.getTypeName());
    
    name = column.name;
    unique = false;
    // Only key columns are required. Columns of any child table (tableType not 0) never get
    // flagSet.
    optional = !isKey;
    flagSet = optional;
    sortable = false;
    filterable = false;
    variableLength = definition.isVariableLength();
    normalizedType = normalizeType(nestedType);

    if (0 != tableDefinition.tableType)
      flagSet = false;
    // Cleared so the value set in the constructor never survives.
    flags = 0;

    // Key flags go only to copied key columns or to keys of a top-level table. loadFromDefinition
    // sets the table's tableType before it initializes any column, and this test reads it.
    if (isKey && (column.isCopied || ((CassandraTable)this.getTable()).tableType == TableDefinition.KIND_NONE))
    {
      if (partitionKey)
        flags = PARTITION_KEY_FLAGS;
      else
      {
        flags = KEY_FLAGS;
        isKeyPart = true;
      }
    }

    // OR-ed so that key flags are kept.
    if (isIndexed)
      flags |= INDEXED_FLAG;
    
    // Give character columns the type's size when none is set.
    if ((size == 0) && ((typeId == Types.CHAR) || (typeId == Types.VARCHAR) || (typeId == Types.LONGVARCHAR)))
      size = definition.getSize();
    
    int ix = -1;
    
    // Nested field for a complex type?
    if (tableDefinition.parent != null)
    {
      // The suffix keeps its '$': "tags$SET" gives nativeName "tags" and fieldType "$SET". Any
      // unknown suffix becomes COMPLEX_OTHER.
      if (-1 < (ix = column.nativeName.indexOf("$")))
      {
        nativeName = column.nativeName.substring(0,ix);      
        String fieldType = column.nativeName.substring(ix);
        if (fieldType.equals("$SET"))
        {
          complexFieldType = COMPLEX_SET;
        }
        else if (fieldType.equals("$LIST"))
        {
          complexFieldType = COMPLEX_LIST;
          // Assigned, not OR-ed, so key or index flags computed above are replaced.
          flags = INDEXED_FLAG;
        }
        else if (fieldType.equals("$LISTID"))
        {
          complexFieldType = COMPLEX_LIST_ID;
          flags = KEY_FLAGS;
        }
        else if (fieldType.equals("$MAPKEY"))
        {
          complexFieldType = COMPLEX_MAP_KEY;
        }
        else
        {
          complexFieldType = COMPLEX_OTHER;
        }
      }
      else
      {
        nativeName = column.nativeName;
      }      
      
      // Child-table columns always use the plain type codec, even when they are nested or tuple
      // fields.
      accessor = metadata.columns.getCodec(definition);
    }

    else if (nestedType != null)
    {
      accessor = this.createNestedAccessor();
    }

    // First field of a tuple: create the shared tuple accessor and store it in the table.
    else if (tupleIndex == 1)
    {
      // All fields of one tuple share a single accessor object, and each field calls addElement on
      // it. The field with tupleIndex 1 must be initialized before the later fields, which read
      // the accessor back from the table. Columns are initialized in list order.
      CassandraTable table = (CassandraTable)super.table;
      accessor = metadata.columns.getCodecByName("tuple");
      accessor.addElement(metadata.columns.getCodec(definition));
      table.setAccessor(accessor); 
    }

    // Later fields of a tuple reuse the table's tuple accessor.
    else if (tupleIndex > 1)
    {
      CassandraTable table = (CassandraTable)super.table;
      accessor = table.getAccessor();
      accessor.addElement(metadata.columns.getCodec(definition));
    }

    // This is a simple column, just get its accessor.
    else
    {
      // Clears any earlier value for plain columns.
      complexFieldType = 0;
      accessor = metadata.columns.getCodec(definition);
    }

    // Native name defaults to same as adapter name.
    if (nativeName == null)
      nativeName = (tableDefinition.parent!= null) ? column.nativeName : name;
      
    // Pre-build qualified names
    this.buildQualifiedNames();
  }


  //====================================================================
  // Rebuild internal info
  //====================================================================
  @Override
  protected void refresh()
  {
    // Uses the registered type once initialize has run.
    codec = definition.getCodec();
  }


  //====================================================================
  // Internal call
  //====================================================================
  final ColumnType getDefinition()
  {
    return definition;
  }


  //====================================================================
  // Internal call
  //====================================================================
  final String getNativeName()
  {
    return nativeName;
  }


  //====================================================================
  // Internal call
  //====================================================================
  final CassandraColumn getParent()
  {
    return parent;
  }


  //====================================================================
  //====================================================================
  final String getOptionLabel(int value)
  {
    // Returns null when there are no options or no value matches. For duplicate values the first
    // one wins.
    if (options != null)
    {
      for (int ii = 0; ii < options.size(); ++ii)
      {
        Option option = options.get(ii);
        if (option.value == value)
          return option.label;
      }
    }
    return null;
  }


  //====================================================================
  // Internal call
  //====================================================================
  final int getOptionValue(String label)
  {
    if (options != null)
    {
      for (int ix = 0; ix < options.size(); ++ix)
      {
        Option option = options.get(ix);
        if (option.label.equalsIgnoreCase(label))
          return option.value;
      }
    }
    // Labels match case-insensitively. Returns -1 when nothing matches.
    return -1;
  }

  //====================================================================
  // Read information from a metadata file
  //====================================================================
  @Override
  protected void readOptions(XMLStreamReader reader) throws XMLStreamException
  {
    // Replaces any earlier options. Whitespace and other events between Option elements are
    // skipped by the switch.
    expectElement(reader,"Options");
    options = new ArrayList<Option>();
    for (int event = reader.next(); event != XMLStreamReader.END_ELEMENT; event = reader.next())
    {
      switch (event)
      {
        case XMLStreamReader.START_ELEMENT:
        {
          expectElement(reader,"Option");
          Option option = new Option();
          // A missing value attribute gives 0.
          option.value = readIntAttribute(reader,null,"value",0);
          option.label = reader.getAttributeValue(null,"label");
          // Steps past the Option start tag so its end tag is not taken for the end of Options.
          // This requires each Option element to have no content.
          reader.next();
          options.add(option);
          break;
        }
      }
    }
  }
  
  public AbstractValueHandler getAccessor() 
  {
    return this.accessor;
  }

  //====================================================================
  // Save information to a metadata file
  //====================================================================
  @Override
  protected void writeAttributes(XMLStreamWriter writer) throws XMLStreamException
  {
    // columnDefinition is set only by initialize.
    TableDefinition parentDef = this.columnDefinition.table.parent;
    boolean writeParent = false;
    
    // Write native name, which may be different than adapter name
    if (!nativeName.equals(name))
      writer.writeAttribute(CassandraMetadata.namespacePrefix,"http://datadirect.com/cloud/native/cassandra","nativeName",nativeName);
    
    // Write out tuple information
    if (this.tupleIndex != 0)
    {
      writer.writeAttribute(CassandraMetadata.namespacePrefix, "http://datadirect.com/cloud/native/cassandra","tupleIndex", Integer.toString(this.tupleIndex));
      writer.writeAttribute(CassandraMetadata.namespacePrefix, "http://datadirect.com/cloud/native/cassandra","numFieldsInTuple", Integer.toString(this.numFieldsInTuple));
    }
    
    // Write out complex field type
    if (this.complexFieldType != 0)
      writer.writeAttribute(CassandraMetadata.namespacePrefix, "http://datadirect.com/cloud/native/cassandra","complexFieldType", Integer.toString(this.complexFieldType));

    // Write out udt information
    if (this.udtElement != null)
      writer.writeAttribute(CassandraMetadata.namespacePrefix, "http://datadirect.com/cloud/native/cassandra","udtElement", this.udtElement);

    // Parent references are written only for plain columns of a child table.
    if ((null != parentDef) && (0 == this.complexFieldType))
      writeParent = true;
    
    // Readers only test whether the attribute is present, so its value is not checked.
    if (this.isIndexed)
      writer.writeAttribute(CassandraMetadata.namespacePrefix, "http://datadirect.com/cloud/native/cassandra","isIndexed", ("true"));

    // Write out partition key flag
    if (this.partitionKey)
      writer.writeAttribute(CassandraMetadata.namespacePrefix, "http://datadirect.com/cloud/native/cassandra","partitionKey", ("true"));

    // A plain column of a child table references the parent object and the parent's first column.
    if (writeParent)
    {
      // parentDef must have at least one column.
      writer.writeAttribute("parentObject", parentDef.objectName);
      writer.writeAttribute("parentField", parentDef.columns.get(0).name);
    }
    
    // If this is a column of a nested container type, write out the Cassandra type.
    if (nestedType != null)
    {
      writer.writeAttribute(CassandraMetadata.namespacePrefix, "http://datadirect.com/cloud/native/cassandra", "nestedType", nestedType);
    }
  }


  //====================================================================
  // Read information from a metadata file
  //====================================================================
  @Override
  protected void readAttributes(XMLStreamReader reader) throws XMLStreamException
  {
    // Own attributes are read first. name and keyOrdinal, used below, come from the base reader.
    nativeName = reader.getAttributeValue("http://datadirect.com/cloud/native/cassandra","nativeName");
    tupleIndex = readIntAttribute(reader, "http://datadirect.com/cloud/native/cassandra","tupleIndex",0);
    numFieldsInTuple = readIntAttribute(reader, "http://datadirect.com/cloud/native/cassandra","numFieldsInTuple",0);
    isIndexed = null != reader.getAttributeValue("http://datadirect.com/cloud/native/cassandra", "isIndexed");
    this.partitionKey = null != reader.getAttributeValue("http://datadirect.com/cloud/native/cassandra", "partitionKey");
    complexFieldType = readIntAttribute(reader, "http://datadirect.com/cloud/native/cassandra", "complexFieldType", 0);
    udtElement = reader.getAttributeValue("http://datadirect.com/cloud/native/cassandra", "udtElement");
    this.nestedType = reader.getAttributeValue("http://datadirect.com/cloud/native/cassandra", "nestedType");
    // Needs the nestedType read on the line above.
    this.normalizedType = this.normalizeType(this.nestedType);
    
    super.readAttributes(reader);

    CassandraMetadata metadata = ((CassandraMetadata) table.getSchema().getMetadata());
    // Registers the column under its schema and table so names can be resolved later.
    metadata.tableRegistry.register(table.getSchema().getName(), table.getName(), name);
    // Try to repair the native name if necessary
    if (null == nativeName) 
        nativeName = name;
    
    // Pre-build qualified names
    this.buildQualifiedNames();

    if (nestedType != null)
    {
      this.accessor = this.createNestedAccessor();
    }
    else if (this.tupleIndex == 1)
    {
      // Same sharing rule as initialize: the field with tupleIndex 1 must be read before the other
      // fields of its tuple.
      CassandraTable table = (CassandraTable)super.table;
      accessor = metadata.columns.getCodecByName("tuple");
      accessor.addElement(metadata.columns.getCodec(definition));
      table.setAccessor(accessor);                                                        // This sets the accessor in the table.
    }
    else if (tupleIndex > 1)
    {
      CassandraTable table = (CassandraTable)super.table;
      accessor = table.getAccessor();
      accessor.addElement(metadata.columns.getCodec(definition));
    }
    else
      accessor = metadata.columns.getCodec(definition);

    // Key columns have a key ordinal
    isKey = (keyOrdinal > -1);
  }


  //====================================================================
  // Build the accessor for a column of a nested container type.
  //====================================================================
  final AbstractValueHandler createNestedAccessor()
  {
    // Nested type stored in 'nestedType' field - find the delimiter in order to extract
    // the container type, and allocate a value accessor for that type.
    AbstractValueHandler accessor = null;                        
    // ix ends up at the end of the leading identifier, which is the container type name.
    int ix = 0;
    ix = CassandraMetadata.skipIdentifier(nestedType, ix);
    String complexType = nestedType.substring(0, ix);

    // Get handler for mapping the container to an iterator.
    AbstractValueHandler handler = ((CassandraMetadata) table.getSchema().getMetadata()).columns.getCodecByName(complexType);
    
    // Pass the full nested type and the end of the container type name to the handler.
    handler.parseTypeArguments(nestedType, ix);
    
    return handler;
  }

  private final void buildQualifiedNames()
  {
    // With nativeName addr and udtElement city this gives qualifiedName "addr"."city" and
    // parentQualifiedName "addr", both with quotes. Without a UDT element, parentQualifiedName is
    // not set here.
    StringBuilder sb = new StringBuilder(48);
    sb.append('"').append(this.nativeName).append('"');   // Set name as quoted
    if (udtElement != null)
    {
      this.parentQualifiedName = sb.toString();
      sb.append(".").append('"').append(this.udtElement).append('"');   // must be qualified as parent.nativename
    }
    this.qualifiedName = sb.toString();
  }

  public String getUdtElement()
  {
      return udtElement;
  }

  //===========================================================================
  // Makes the type names inside a type string match the registered type names, whatever their
  // letter case.
  //===========================================================================
  private final String normalizeType(String typeName)
  {
    String rtnValue = typeName;

    if (rtnValue != null)
    {
      // A type name counts as a match only when it is preceded by the start of the string,
      // '(', ':' or ',' and followed by '(', ')', ',' or '['.
      CassandraMetadata cm = (CassandraMetadata)table.getSchema().getMetadata();
      int tCount = cm.columns.getTypeCount();
      // Type indexes run from 1 to getTypeCount() inclusive.
      for (int ix = 1; ix <= tCount; ++ix)
      {
        String tName = cm.columns.getType(ix).getName();
        int start = rtnValue.toLowerCase().indexOf(tName.toLowerCase(), 0);
        int len = tName.length();
        while (start >= 0)
        {
          if ((start == 0 || -1 != "(:,".indexOf(rtnValue.charAt(start - 1))) && (-1 != "(),[".indexOf(rtnValue.charAt(start + len))))
          {
            rtnValue = rtnValue.substring(0, start) + tName + rtnValue.substring(start + len);
          }
          // The search resumes one character past the match start, so overlapping occurrences are
          // also checked.
          start = rtnValue.toLowerCase().indexOf(tName.toLowerCase(), start + 1);
        }
      }
    } // typeName != null
    return rtnValue;
  }
  
  @Override
  public int getColumnSize()
  {
    return super.codec.columnSize;
  }

  //====================================================================
  //====================================================================
  static class Option
  {
    /**
     * One value and label pair read from an Option element.
     */
    int value;
    String label;
  }
}
