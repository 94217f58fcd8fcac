/* Stand-in for the maker's platform library: the definition of one stored process prompt. */
package com.ralnoro.prompts;

import java.util.Arrays;
import java.util.List;

/**
 * A prompt: name, type, whether it takes a list or a range, description and default value.
 */
public class PromptDefinition
{
	/**
	 * The prompt types.
	 */
	public static final List<String> TYPES = Arrays.asList("string", "integer", "numeric", "timestamp",
			"boolean", "file", "datasource", "library", "datasourcecolumn", "olapmember");

	private final String _name;
	private final String _type;
	private final boolean _multiple;
	private final boolean _range;
	private final String _description;
	private final String _defaultValue;

	/**
	 * Lists and ranges are for the string, integer, numeric and timestamp types, and a prompt is
	 * not both.
	 */
	public PromptDefinition(String name, String type, boolean multiple, boolean range, String description, String defaultValue)
	{
		if (name == null || name.length() == 0) {
			throw new IllegalArgumentException("A prompt needs a name.");
		}
		if (!TYPES.contains(type)) {
			throw new IllegalArgumentException("Prompt '" + name + "' has unknown type '" + type + "'.");
		}
		if (multiple && range) {
			throw new IllegalArgumentException("Prompt '" + name + "' cannot be both a list and a range.");
		}
		if ((multiple || range) && TYPES.indexOf(type) > 3) {
			throw new IllegalArgumentException("Prompt '" + name + "' of type " + type + " cannot be a list or a range.");
		}
		_name = name;
		_type = type;
		_multiple = multiple;
		_range = range;
		_description = description;
		_defaultValue = defaultValue;
	}

	public String getPromptName()
	{
		return _name;
	}

	public String getType()
	{
		return _type;
	}

	public boolean isMultiple()
	{
		return _multiple;
	}

	public boolean isRange()
	{
		return _range;
	}

	public String getDescription()
	{
		return _description;
	}

	public String getDefaultValue()
	{
		return _defaultValue;
	}
}
