package com.ralnoro.web.services.maker;

import com.ralnoro.prompts.PromptDefinition;

/**
 * An input parameter of a stored process: its prompt definition and its internal type code.
 * <p>
 * Internal types: 0 string, 1 string list, 2 integer, 3 integer list, 4 numeric, 5 numeric list,
 * 6 timestamp, 7 timestamp list, 8 integer range, 9 numeric range, 10 timestamp range, 11 string
 * range, 12 boolean, 13 file location, 14 data source, 15 library, 16 data source column, 17 OLAP
 * member.
 */
public class ParameterMetadata {
	/**
	 * getName and getDescription dereference this without a check, so it must not be null.
	 */
	private final PromptDefinition _promptDefinition;
	/**
	 * One of the codes 0 to 17 listed above. SPMetadata maps a prompt of unknown type to 0.
	 */
	private final int _internalType;

	public ParameterMetadata(PromptDefinition promptDefinition, int internalType) {
		_promptDefinition = promptDefinition;
		_internalType = internalType;
	}

	public PromptDefinition getPromptDefinition() {
		return _promptDefinition;
	}

	public int getInternalType() {
		return _internalType;
	}

	/**
	 * The prompt name, which is the parameter name.
	 */
	public String getName() {
		return _promptDefinition.getPromptName();
	}

	public String getDescription() {
		return _promptDefinition.getDescription();
	}
}
