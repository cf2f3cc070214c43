package dratalix.cassandracloud.adapter.cassandra;

import dratalix.cassandracloud.sql.SqlException;

/**
 * Default handler. Every read returns null, valuesEqual is false even for the same object, and
 * getIntProperty returns the supplied default.
 */
public abstract class AbstractValueHandler
{
    static String revision = "$Revision: #4 $";
    
	String label;

	public Object readValue(Session session) throws SqlException 
	{
		return null;
	}
	public Object readValueAt(Session session, int offset, boolean containsLength) throws SqlException 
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
    
	public int getIntProperty(String name, int defaultValue) 
	{
		return defaultValue;
	}
	public String readString(Session session) throws SqlException 
	{
		return null;	
	}
	public void appendValue(Session session, StringBuilder builder) 
	{
		
	}
	public void copyFrom(AbstractValueHandler src) 
	{
		
	}
	
	
}
