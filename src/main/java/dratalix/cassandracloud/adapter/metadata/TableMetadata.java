/*
 * Holds one relational table of the schema map: its name, the schema that owns it, its columns as
 * a fixed array, and lists of parent and child relationships. Subclasses create columns through
 * createField and read or write the table's attributes while a schema map file is processed.
 * Lookups by name scan their list in order and take the first exact, case-sensitive match. A
 * missing column throws, but a missing relationship gives null. The descriptor is always reached
 * through the owning schema.
 */
package dratalix.cassandracloud.adapter.metadata;

import java.util.ArrayList;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import dratalix.cassandracloud.sql.SqlException;
import dratalix.cassandracloud.sql.error.DriverErrors;

/**
 * A relational table of the schema map, with its columns and its relationships to parent and
 * child tables.
 */
public abstract class TableMetadata extends MetadataObject
{
	protected SchemaMetadata schema;
	/**
	 * The first entry decides the base table; a table with no entries is top-level.
	 */
	protected ArrayList<TableRelationship> parentRelationships = new ArrayList<TableRelationship>();
	protected ArrayList<ChildRelationship> childRelationships = new ArrayList<ChildRelationship>();
	/**
	 * Starts as an empty array, so getColumnCount is 0 until setColumns is called.
	 */
	private ColumnMetadata[] columns = new ColumnMetadata[0];

	protected TableMetadata(SchemaMetadata schema)
	{
		this.schema = schema;
	}

	// Creates a column of the named type while a schema map file is read.
	protected abstract ColumnMetadata createField(String typeName, int ordinal);

	protected void writeAttributes(XMLStreamWriter writer) throws XMLStreamException
	{
	}

	protected void readAttributes(XMLStreamReader reader) throws XMLStreamException
	{
		name = reader.getAttributeValue(null, "name");
	}

	public MetadataDescriptor getMetadata()
	{
		// Delegates to the owning schema, so a table built with a null schema fails here and in
		// getDescriptor.
		return schema.getMetadata();
	}

	public SchemaMetadata getSchema()
	{
		return schema;
	}

	public SchemaMetadata getKeyspace()
	{
		return schema;
	}

	public void setColumns(ArrayList<ColumnMetadata> columns)
	{
		// Copies the list into a new array, so later changes to the caller's list do not reach the
		// table.
		this.columns = columns.toArray(new ColumnMetadata[columns.size()]);
	}

	public ColumnMetadata[] getColumns()
	{
		return columns;
	}

	public ColumnMetadata getColumn(int index)
	{
		// An index outside 0 to getColumnCount() - 1 throws ArrayIndexOutOfBoundsException.
		return columns[index];
	}

	public int getColumnCount()
	{
		return columns.length;
	}



	public TableRelationship findParentRelationship(String relationshipName)
	{
		for (TableRelationship relationship : parentRelationships)
			if (relationship.getName().equals(relationshipName))
				return relationship;
		return null;
	}

	public ChildRelationship findChildRelationship(String relationshipName)
	{
		for (ChildRelationship relationship : childRelationships)
			if (relationship.getName().equals(relationshipName))
				return relationship;
		return null;
	}

	// The reference to the i-th parent table.
	public TableRelationship getBaseReference(int index)
	{
		return parentRelationships.get(index);
	}

	// The table this child table belongs to, or null for a top-level table.
	public TableMetadata getBaseTable()
	{
		// getTable resolves the relationship's target name among the tables of the same schema.
		// With no target name, or no table of that name, it gives this table back.
		return parentRelationships.isEmpty() ? null : parentRelationships.get(0).getTable();
	}

	@Override
	public int findColumnIndex(String columnName) throws SqlException
	{
		for (int i = 0; i < columns.length; ++i)
			if (columns[i].getName().equals(columnName))
				return i;
		// Reached only when no column name matches, so a missing column is an error rather than
		// -1.
		throw DriverErrors.columnNotFound(421, columnName);
	}

	@Override
	public String getCatalog()
	{
		// Tables have no catalog level, so the result is always null.
		return null;
	}

	@Override
	public MetadataDescriptor getDescriptor()
	{
		return getMetadata();
	}
}
