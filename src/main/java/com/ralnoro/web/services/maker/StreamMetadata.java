package com.ralnoro.web.services.maker;

/**
 * A stream of a stored process. Type 0 is binary data, sent as an attachment; type 1 is XML, sent
 * inline.
 */
public class StreamMetadata {
	private final String _name;
	private final int _type;
	private final String _description;

	public StreamMetadata(String name, int type, String description) {
		_name = name;
		_type = type;
		_description = description;
	}

	public String getName() {
		return _name;
	}

	/**
	 * 0 binary, 1 XML.
	 */
	public int getType() {
		return _type;
	}

	/**
	 * True for a binary stream (type 0).
	 */
	public boolean isAttachment() {
		// Only type 0 is an attachment; any other value counts as inline, including types other
		// than 0 or 1.
		return _type == 0;
	}

	public String getDescription() {
		return _description;
	}
}
