package dratalix.cassandracloud.adapter.cassandra;

import dratalix.cassandracloud.adapter.cassandra.network.InputBuffer;
import dratalix.cassandracloud.sql.SqlException;
import dratalix.cassandrautil.CharsetConverter;

public interface CassandraValue
{
	static String revision = "$Revision: #3 $";

	/**
	 * A shared zero-length array; having no elements, it can be handed out without copying.
	 */
	Object[] EMPTY_VALUES = new Object[0];

	/**
	 * Write the value to the network buffer.
	 *
	 * @param buffer
	 * @throws SqlException
	 */
	public void writeTo(InputBuffer buffer) throws SqlException;

	/**
	 * Write the value to the network buffer for the given column.
	 *
	 * @param buffer
	 * @throws SqlException
	 */
	public int  writeWith(InputBuffer buffer, CassandraColumn column, boolean allowStaticColumn) throws SqlException;

	/**
	 * Returns the Java object of the value.
	 */
	public Object getValue();

	public byte[] getBytes();

	public int  getLength();
	public void setLength(int length);
	public CharsetConverter getTypeInfo();
	/**
	 * Implemented by each value type to turn a Java object into its own representation.
	 */
	public Object convert(Object object);
}
