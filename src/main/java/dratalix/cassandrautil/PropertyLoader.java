/*
 * Reads a Properties resource that Class.getResourceAsStream resolves against the owner class, so
 * a relative name is looked up in the owner's package.
 */
package dratalix.cassandrautil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Loads a properties resource found next to an owner class.
 */
public class PropertyLoader
{
    private final Class<?> owner;

    private final String resourceName;

    public PropertyLoader(Class<?> owner, String resourceName)
    {
        this.owner = owner;
        this.resourceName = resourceName;
    }

    public Properties load() throws UtilException
    {
        try (InputStream in = owner.getResourceAsStream(resourceName))
        {
            // A missing resource and a read failure both give error 1040 with the resource name.
            if (in == null)
            {
                throw new UtilException(1040, resourceName);
            }
            Properties props = new Properties();
            props.load(in);
            return props;
        }
        catch (IOException e)
        {
            throw new UtilException(1040, resourceName);
        }
    }
}
