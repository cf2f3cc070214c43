/*
 * Wraps one connection property value, set at construction and returned as is by getValue.
 */
package dratalix.jdbc.cassandrabase;

/**
 * Holds a connection property value.
 */
public class NetworkConnection
{
    private Object value;

    public NetworkConnection(Object value)
    {
        this.value = value;
    }

    public Object getValue()
    {
        return value;
    }
}
