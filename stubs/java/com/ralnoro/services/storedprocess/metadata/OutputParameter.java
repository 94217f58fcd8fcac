/* Stand-in for the maker's platform library: an output parameter of a stored process. */
package com.ralnoro.services.storedprocess.metadata;

public class OutputParameter
{
	private final String _name;
	private final String _type;
	private final String _description;

	public OutputParameter(String name, String type, String description)
	{
		_name = name;
		_type = type;
		_description = description;
	}

	public String getName()
	{
		return _name;
	}

	public String getType()
	{
		return _type;
	}

	public String getDescription()
	{
		return _description;
	}
}
