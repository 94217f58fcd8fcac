package com.ralnoro.web.services.maker;

import com.ralnoro.services.publish.ResultPackageInterface;
import com.ralnoro.web.services.DataTargetInterface;
import com.ralnoro.web.services.ExecutionBag;

import java.util.HashMap;
import java.util.Map;

/**
 * The results of a stored process call: output parameter values by name, output streams by stream
 * name, _WEBOUT and the result package (each null when there is none), and the execution bag that
 * holds what must be destroyed once the response is written. The maps start empty.
 */
public class ComplexStoredProcessResults {
	/**
	 * The getters return these maps themselves, so run() in ExecuteSP fills them in place.
	 */
	private Map<String, String> _outputParameters = new HashMap<String, String>();
	private Map<String, DataTargetInterface> _dataTargets = new HashMap<String, DataTargetInterface>();
	private DataTargetInterface _webout;
	private ResultPackageInterface _resultPackage;
	/**
	 * run() sets this on every result, one-way runs included. The holder checks isOneWay() before
	 * destroying it.
	 */
	private ExecutionBag _executionBag;

	public Map<String, String> getOutputParameters() {
		return _outputParameters;
	}

	/**
	 * run() sets a LinkedHashMap, so the values keep the order of the stored process's output
	 * parameters.
	 */
	public void setOutputParameters(Map<String, String> outputParameters) {
		_outputParameters = outputParameters;
	}

	/**
	 * The output streams that have data, by stream name.
	 */
	public Map<String, DataTargetInterface> getDataTargets() {
		return _dataTargets;
	}

	public void setDataTargets(Map<String, DataTargetInterface> dataTargets) {
		_dataTargets = dataTargets;
	}

	public DataTargetInterface getWebout() {
		return _webout;
	}

	public void setWebout(DataTargetInterface webout) {
		_webout = webout;
	}

	public ResultPackageInterface getResultPackage() {
		return _resultPackage;
	}

	public void setResultPackage(ResultPackageInterface resultPackage) {
		_resultPackage = resultPackage;
	}

	public ExecutionBag getExecutionBag() {
		return _executionBag;
	}

	public void setExecutionBag(ExecutionBag executionBag) {
		_executionBag = executionBag;
	}
}
