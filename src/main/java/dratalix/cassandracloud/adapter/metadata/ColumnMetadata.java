package dratalix.cassandracloud.adapter.metadata;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import dratalix.cassandracloud.sql.types.DataType;

/**
 * A column of a table in the schema map. The name given at construction is the column's type
 * name, which also serves as its name until the column is initialized.
 */
public abstract class ColumnMetadata
{
	protected TableMetadata table;
	protected String name;
	protected final String typeName;
	protected final int ordinal;
	protected int size;
	protected boolean flagSet;
	protected int flags;
	protected DataType codec;
	protected boolean unique;
	protected boolean optional;
	protected boolean sortable;
	protected boolean filterable;
	protected boolean variableLength;
	protected String normalizedType;
	// -1 for a column that is not part of the key
	protected int keyOrdinal = -1;

	protected ColumnMetadata(TableMetadata table, String typeName, int ordinal)
	{
		this.table = table;
		this.name = typeName;
		this.typeName = typeName;
		this.ordinal = ordinal;
	}

	public abstract int getDataType();

	public abstract int getColumnSize();

	// Rebuilds derived state after the column's settings changed.
	protected abstract void refresh();

	public String getName()
	{
		return name;
	}

	public String getTypeName()
	{
		return typeName;
	}

	public TableMetadata getTable()
	{
		return table;
	}

	// The column's position in the table's key, -1 for a column outside the key.
	public int getPosition()
	{
		return keyOrdinal;
	}

	// Index of this column's value in a row of its table.
	public int getValueIndex()
	{
		return ordinal;
	}

	public int getKeyOrdinal()
	{
		return keyOrdinal;
	}

	public void setKeyOrdinal(int keyOrdinal)
	{
		this.keyOrdinal = keyOrdinal;
	}

	public int getFlags()
	{
		return flags;
	}

	// Called before the column's values are read.
	public void prepare()
	{
		refresh();
	}

	protected void writeAttributes(XMLStreamWriter writer) throws XMLStreamException
	{
	}

	// The base attributes: the name and the key ordinal.
	protected void readAttributes(XMLStreamReader reader) throws XMLStreamException
	{
		name = reader.getAttributeValue(null, "name");
		keyOrdinal = readIntAttribute(reader, null, "keyOrdinal", -1);
	}

	// Reads the column's nested elements; the reader stands on the column's start element.
	protected void readOptions(XMLStreamReader reader) throws XMLStreamException
	{
	}

	// Moves to the next start element and checks its name.
	protected void expectElement(XMLStreamReader reader, String elementName) throws XMLStreamException
	{
		while (XMLStreamConstants.START_ELEMENT != reader.getEventType())
			reader.next();
		if (!elementName.equals(reader.getLocalName()))
			throw new XMLStreamException("Expected element " + elementName + " but found " + reader.getLocalName(), reader.getLocation());
	}

	protected int readIntAttribute(XMLStreamReader reader, String namespaceURI, String attributeName, int defaultValue) throws XMLStreamException
	{
		String value = reader.getAttributeValue(namespaceURI, attributeName);
		if (null == value)
			return defaultValue;
		try
		{
			return Integer.parseInt(value);
		}
		catch (NumberFormatException e)
		{
			throw new XMLStreamException("Attribute " + attributeName + " is not a number: " + value, reader.getLocation());
		}
	}
}
