package com.ralnoro.web.services.maker;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The results of a stored process call as text: the output parameter values by name and the
 * _WEBOUT text (null when there is none). It is written as a JSON body, for example
 * {"outputParameters":{"text":"hello"},"webout":"..."}.
 */
public class SimpleStoredProcessResults {
	/**
	 * Insertion order is kept, so output parameters come out in the order they were added.
	 */
	private Map<String, String> _outputParameters = new LinkedHashMap<String, String>();
	private String _webout;

	public Map<String, String> getOutputParameters() {
		return _outputParameters;
	}

	public void setOutputParameters(Map<String, String> outputParameters) {
		// Replaces the whole map, so the output order then follows the given map's own iteration
		// order.
		_outputParameters = outputParameters;
	}

	public String getWebout() {
		return _webout;
	}

	public void setWebout(String webout) {
		_webout = webout;
	}
}
