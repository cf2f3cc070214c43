package dratalix.cassandracloud.adapter.metadata;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import dratalix.cassandracloud.adapter.Request;
import dratalix.cassandracloud.sql.DriverException;

/**
 * The schema map of a connection: its schemas, read from the server through the request given to
 * initialize (on first use) or from a schema map file, and the type-info rows of its types.
 *
 * A schema map file: a SchemaMap element holding Schema elements (name, root), each holding
 * Table elements (name), each holding Column elements (name, type, keyOrdinal); a column may hold
 * an Options element. Each object writes and reads its own further attributes.
 */
public abstract class MetadataDescriptor
{
	protected final MetadataConfig config;
	private Request request;
	private ArrayList<SchemaMetadata> objects;

	protected MetadataDescriptor(MetadataConfig config)
	{
		this.config = config;
	}

	// Binds the schema map to a connection; the schemas are read when first asked for.
	public void initialize(Request request)
	{
		this.request = request;
		this.objects = null;
	}

	protected abstract void loadMetadata(Request request);

	protected abstract SchemaMetadata createSchema();

	protected void writeAttributes(XMLStreamWriter writer) throws XMLStreamException
	{
	}

	static final String GENERAL_ERROR_STATE = "HY000";

	// Writes the schemas under the names the resolver gives.
	public void saveTo(OutputStream stream, String encoding, ColumnBase names) throws DriverException
	{
		try
		{
			XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(stream, encoding);
			writer.writeStartDocument(encoding, "1.0");
			writer.writeStartElement("SchemaMap");
			writeAttributes(writer);
			for (SchemaMetadata schema : getSchemas())
			{
				writer.writeStartElement("Schema");
				writer.writeAttribute("name", names.resolveSchemaName(schema));
				writer.writeAttribute("root", String.valueOf(schema.isRoot()));
				schema.writeAttributes(writer);
				for (TableMetadata table : schema.getTables())
				{
					writer.writeStartElement("Table");
					writer.writeAttribute("name", names.resolveTableName(table));
					table.writeAttributes(writer);
					for (ColumnMetadata column : table.getColumns())
					{
						writer.writeEmptyElement("Column");
						writer.writeAttribute("name", names.resolveColumnName(column));
						writer.writeAttribute("type", column.getTypeName());
						writer.writeAttribute("keyOrdinal", String.valueOf(column.getKeyOrdinal()));
						column.writeAttributes(writer);
					}
					writer.writeEndElement();
				}
				writer.writeEndElement();
			}
			writer.writeEndElement();
			writer.writeEndDocument();
			writer.close();
		}
		catch (XMLStreamException e)
		{
			throw new DriverException(e, GENERAL_ERROR_STATE, 0);
		}
	}

	// Reads the schemas from a schema map file in place of the server's schema. name names the
	// file in error messages.
	public boolean loadFrom(String name, InputStream stream, String encoding) throws DriverException
	{
		ArrayList<SchemaMetadata> schemas = new ArrayList<SchemaMetadata>();
		ArrayList<TableMetadata> tables = null;
		ArrayList<ColumnMetadata> columns = null;
		SchemaMetadata schema = null;
		TableMetadata table = null;
		try
		{
			XMLStreamReader reader = XMLInputFactory.newInstance().createXMLStreamReader(stream, encoding);
			while (reader.hasNext())
			{
				int event = reader.next();
				if (XMLStreamConstants.START_ELEMENT == event)
				{
					switch (reader.getLocalName())
					{
					case "Schema":
						schema = createSchema();
						schema.readAttributes(reader);
						schemas.add(schema);
						tables = new ArrayList<TableMetadata>();
						break;
					case "Table":
						table = schema.createObject();
						table.readAttributes(reader);
						tables.add(table);
						columns = new ArrayList<ColumnMetadata>();
						break;
					case "Column":
						ColumnMetadata column = table.createField(reader.getAttributeValue(null, "type"), columns.size());
						column.readAttributes(reader);
						columns.add(column);
						if (XMLStreamConstants.START_ELEMENT == reader.nextTag())
							column.readOptions(reader);
						break;
					}
				}
				else if (XMLStreamConstants.END_ELEMENT == event)
				{
					if (reader.getLocalName().equals("Table"))
						table.setColumns(columns);
					else if (reader.getLocalName().equals("Schema"))
						schema.setTables(tables);
				}
			}
			reader.close();
		}
		catch (XMLStreamException e)
		{
			throw new DriverException(e, name + ": " + e.getMessage(), GENERAL_ERROR_STATE, 0);
		}
		setObjects(schemas);
		return true;
	}

	public void setObjects(ArrayList<? extends SchemaMetadata> schemas)
	{
		objects = new ArrayList<SchemaMetadata>(schemas);
	}

	public ArrayList<SchemaMetadata> getSchemas()
	{
		if (null == objects && null != request)
			loadMetadata(request);
		return objects;
	}

	// The type-info rows: one per type, indexed from 0.
	public abstract int getColumnCount();

	public abstract int toJdbcIndex(int index);

	public abstract String getColumnName(int index);

	public abstract int getColumnType(int index);

	public abstract Integer getColumnSize(int index);

	public abstract Integer getColumnFlag(int index);

	public abstract String getColumnRemarks(int index);

	public abstract Boolean isCaseSensitive(int index);

	public abstract Boolean isAutoIncrement(int index);

	public abstract Boolean isSigned(int index);

	public abstract String getColumnLabel(int index);

	public abstract Integer getPrecision(int index);

	public abstract Integer getScale(int index);

	public abstract Boolean isFixedPrecisionScale(int index);

	public abstract Integer getNumPrecRadix(int index);

	// The byte length of a character type's values: its size.
	public Integer getCharOctetLength(int index)
	{
		return getColumnSize(index);
	}

	public abstract Integer getColumnKind(int index);

	public abstract Integer getRequestedColumnSize(ColumnRequest request);

	public abstract Integer getDataType(ColumnRequest request);

	public abstract int getObjectKind();

	public abstract String getKeyName();

	public abstract String getDatabaseVersion();

	public abstract String getAdapterName();

	public abstract boolean supportsCatalogs();

	public abstract String getNextColumnName(int index);

	public abstract int getTotalColumnCount();
}
