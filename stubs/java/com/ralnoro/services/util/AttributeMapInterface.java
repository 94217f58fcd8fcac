/* Stand-in for the maker's platform library: named string attributes. */
package com.ralnoro.services.util;

public interface AttributeMapInterface
{
	public String[] listAttributeNames();

	public String getAttribute(String name);
}
