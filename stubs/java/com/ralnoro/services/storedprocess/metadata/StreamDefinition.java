/* Stand-in for the maker's platform library: a data stream of a stored process. */
package com.ralnoro.services.storedprocess.metadata;

/**
 * A binary or XML stream that goes in, comes out, or both.
 */
public class StreamDefinition
{
	private final String _name;
	private final boolean _xml;
	private final boolean _input;
	private final boolean _output;
	private final String _description;

	public StreamDefinition(String name, boolean xml, boolean input, boolean output, String description)
	{
		_name = name;
		_xml = xml;
		_input = input;
		_output = output;
		_description = description;
	}

	public String getName()
	{
		return _name;
	}

	public boolean isXml()
	{
		return _xml;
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
