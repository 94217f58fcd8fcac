/* Stand-in for the maker's platform library: named string attributes kept in insertion order. */
package com.ralnoro.services.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class AttributeMap implements AttributeMapInterface
{
	private final Map<String, String> _attributes = new LinkedHashMap<String, String>();

	public void setAttribute(String name, String value)
	{
		_attributes.put(name, value);
	}

	public String[] listAttributeNames()
	{
		return _attributes.keySet().toArray(new String[0]);
	}

	public String getAttribute(String name)
	{
		return _attributes.get(name);
	}
}
