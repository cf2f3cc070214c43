package dratalix.cassandracloud.adapter.metadata;

import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import dratalix.cassandracloud.adapter.Request;
import dratalix.cassandracloud.sql.DriverException;
import dratalix.cassandracloud.sql.error.DriverErrors;

/**
 * The schema map of a connection: its schemas, read from the server through the request given to
 * initialize (on first use) or from a schema map file, and the type-info rows of its types.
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

	public boolean loadFrom(String name, InputStream stream, String encoding) throws DriverException
	{
		throw DriverErrors.notSupported(9073);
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
