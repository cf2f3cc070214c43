package dratalix.cassandracloud.adapter;

import dratalix.cassandracloud.adapter.metadata.TableRelationship;
import dratalix.cassandracloud.sql.DriverException;
import dratalix.cassandracloud.sql.types.TypeMap;

/**
 * A field of a row that refers to a row of another table.
 */
public interface FieldValue
{
	public ColumnDescriptor getChild(int index) throws DriverException;

	public int getChildCount();

	public TableRelationship getRelationship();

	public Object getObject(String typeName, TypeMap map) throws DriverException;
}
