/* Stand-in for the maker's platform library: a data table parameter of a stored process. */
package com.ralnoro.services.storedprocess.metadata;

/**
 * A table that goes in, comes out, or both.
 */
public class DataTable
{
	private final String _parameterName;
	private final boolean _input;
	private final boolean _output;
	private final String _description;

	public DataTable(String parameterName, boolean input, boolean output, String description)
	{
		_parameterName = parameterName;
		_input = input;
		_output = output;
		_description = description;
	}

	public String getParameterName()
	{
		return _parameterName;
	}

	public boolean isInput()
	{
		return _input;
	}

	public boolean isOutput()
	{
		return _output;
	}

	public String getDescription()
	{
		return _description;
	}
}
