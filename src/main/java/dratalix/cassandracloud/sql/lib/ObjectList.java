package dratalix.cassandracloud.sql.lib;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Objects in insertion order, found by index or by name. Putting an existing name replaces its
 * object in place.
 */
public class ObjectList
{
	private final ArrayList<Object> items = new ArrayList<Object>();
	private final HashMap<String,Integer> indexes = new HashMap<String,Integer>();

	public int size()
	{
		return items.size();
	}

	public Object get(int index)
	{
		return items.get(index);
	}

	public Object get(String name)
	{
		Integer index = indexes.get(name);
		return null == index ? null : items.get(index);
	}

	public void put(String name, Object item)
	{
		Integer index = indexes.get(name);
		if (null == index)
		{
			indexes.put(name, items.size());
			items.add(item);
		}
		else
		{
			items.set(index, item);
		}
	}

	// -1 when the name is not present
	public int indexOf(String name)
	{
		Integer index = indexes.get(name);
		return null == index ? -1 : index;
	}
}
