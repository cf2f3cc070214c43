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
	 * Read the value from the network buffer.
	 *
	 * @param buffer
	 * @throws SqlException
	 */
	public void readFrom(InputBuffer buffer) throws SqlException;

	/**
	 * Read the value from the network buffer for the given column, returning its element count.
	 *
	 * @param buffer
	 * @throws SqlException
	 */
	public int  readElements(InputBuffer buffer, CassandraColumn column, boolean allowStaticColumn) throws SqlException;

	/**
	 * Returns the Java object of the value.
	 */
	public Object getValue();

	public byte[] getBytes();

	public int  getOffset();
	public void setOffset(int offset);
	public CharsetConverter getCharsetConverter();
	/**
	 * The value stored under the given key, or null.
	 */
	public Object lookup(Object key);
}
