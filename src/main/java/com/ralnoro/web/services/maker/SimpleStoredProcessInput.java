package com.ralnoro.web.services.maker;

import java.util.HashMap;
import java.util.Map;

/**
 * The input of a stored process call: parameter values by parameter name. It starts empty.
 */
public class SimpleStoredProcessInput {
	private Map<String, ParameterValue> _inputParameters = new HashMap<String, ParameterValue>();

	public Map<String, ParameterValue> getInputParameters() {
		// Returns the held map itself, so changes the caller makes go straight into this input.
		return _inputParameters;
	}

	public void setInputParameters(Map<String, ParameterValue> inputParameters) {
		// Stores the given map as it is; a null here makes getInputParameters return null.
		_inputParameters = inputParameters;
	}
}
