package dratalix.cassandracloud.adapter.metadata;

import java.util.ArrayList;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * A schema of the schema map and its tables. The root schema is the connection's own.
 */
public abstract class SchemaMetadata
{
	protected MetadataDescriptor metadata;
	protected String name;
	protected boolean isRoot;
	private ArrayList<TableMetadata> tables = new ArrayList<TableMetadata>();

	protected SchemaMetadata(MetadataDescriptor metadata)
	{
		this.metadata = metadata;
	}

	// Creates an empty table while a schema map file is read.
	protected abstract TableMetadata createObject();

	protected void writeAttributes(XMLStreamWriter writer) throws XMLStreamException
	{
	}

	protected void readAttributes(XMLStreamReader reader) throws XMLStreamException
	{
		name = reader.getAttributeValue(null, "name");
		isRoot = Boolean.parseBoolean(reader.getAttributeValue(null, "root"));
	}

	public String getName()
	{
		return name;
	}

	public boolean isRoot()
	{
		return isRoot;
	}

	public MetadataDescriptor getMetadata()
	{
		return metadata;
	}

	public ArrayList<TableMetadata> getTables()
	{
		return tables;
	}

	public void setTables(ArrayList<TableMetadata> tables)
	{
		this.tables = tables;
	}
}
