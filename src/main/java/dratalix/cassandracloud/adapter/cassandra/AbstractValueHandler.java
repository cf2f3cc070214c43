package dratalix.cassandracloud.adapter.cassandra;

import dratalix.cassandracloud.sql.SqlException;

/**
 * Default handler. Every read returns null, valuesEqual is false even for the same object, and
 * parseTypeArguments returns the supplied position.
 */
public abstract class AbstractValueHandler
{
    static String revision = "$Revision: #4 $";
    
	String label;

	public Object readValue(Session session) throws SqlException 
	{
		return null;
	}
	public Object readValueAt(Session session, int tupleIndex, boolean readTuple) throws SqlException 
	{
		return null;
	}
	public Object readBoundValue(CassandraValue value) throws SqlException 
    {
    	return null;		
    }

    public boolean valuesEqual(Object value1, Object value2)
    {
    	return false;
    }
    
	public int parseTypeArguments(String typeSpec, int pos) 
	{
		return pos;
	}
	public String readString(Session session) throws SqlException 
	{
		return null;	
	}
	public void appendValue(Session session, StringBuilder builder) 
	{
		
	}
	public void addElement(AbstractValueHandler element) 
	{
		
	}
	
	
}
