/* Stand-in for the maker's platform library: a binary file entry held in memory. */
package com.ralnoro.services.publish;

import com.ralnoro.services.util.AttributeMapInterface;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class BinaryFileEntry implements BinaryFileEntryInterface
{
	private final String _name;
	private final String _mimeType;
	private final byte[] _data;
	private String _description;

	public BinaryFileEntry(String name, String mimeType, byte[] data)
	{
		_name = name;
		_mimeType = mimeType;
		_data = (data == null) ? new byte[0] : data.clone();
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
	 * A new stream over the bytes on each call.
	 */
	public InputStream getInputStream()
	{
		return new ByteArrayInputStream(_data);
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
