/* Stand-in for the maker's platform library: a text file entry held in memory. */
package com.ralnoro.services.publish;

import com.ralnoro.services.util.AttributeMapInterface;

import java.io.Reader;
import java.io.StringReader;

public class TextFileEntry implements TextFileEntryInterface
{
	private final String _name;
	private final String _mimeType;
	private final String _text;
	private String _description;

	public TextFileEntry(String name, String mimeType, String text)
	{
		_name = name;
		_mimeType = mimeType;
		_text = text;
	}

	public String getName()
	{
		return _name;
	}

	public String getMIMEType()
	{
		return _mimeType;
	}

	/**
	 * A new reader over the text on each call.
	 */
	public Reader getReader()
	{
		return new StringReader(_text);
	}

	public String getDescription()
	{
		return _description;
	}

	public void setDescription(String description)
	{
		_description = description;
	}

	public AttributeMapInterface getNameValuePairs()
	{
		return null;
	}
}
