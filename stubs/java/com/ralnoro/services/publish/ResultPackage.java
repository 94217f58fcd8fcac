/* Stand-in for the maker's platform library: a result package held in memory. */
package com.ralnoro.services.publish;

import com.ralnoro.services.util.AttributeMapInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * Entries in the order they are added.
 */
public class ResultPackage implements ResultPackageInterface
{
	private String _description;
	private String _abstract;
	private AttributeMapInterface _nameValuePairs;
	private final List<EntryInterface> _entries = new ArrayList<EntryInterface>();

	public ResultPackage(String description)
	{
		_description = description;
	}

	public String getDescription()
	{
		return _description;
	}

	public String getAbstract()
	{
		return _abstract;
	}

	public void setAbstract(String packageAbstract)
	{
		_abstract = packageAbstract;
	}

	public AttributeMapInterface getNameValuePairs()
	{
		return _nameValuePairs;
	}

	public void setNameValuePairs(AttributeMapInterface nameValuePairs)
	{
		_nameValuePairs = nameValuePairs;
	}

	public void addEntry(EntryInterface entry)
	{
		_entries.add(entry);
	}

	public EntryInterface[] getEntries()
	{
		return _entries.toArray(new EntryInterface[0]);
	}
}
