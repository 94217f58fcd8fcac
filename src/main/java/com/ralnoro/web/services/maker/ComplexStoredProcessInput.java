package com.ralnoro.web.services.maker;

import com.ralnoro.web.services.OutputStreamerInterface;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * The input of a stored process call with streams and tables: besides the parameter values, the
 * input streams by stream name, the input tables and the output tables wanted. It starts empty.
 */
public class ComplexStoredProcessInput extends SimpleStoredProcessInput {
	/**
	 * The getters return these collections themselves, not copies, so callers fill them in place.
	 */
	private Map<String, OutputStreamerInterface> _dataSources = new HashMap<String, OutputStreamerInterface>();
	private Collection<SourceTable> _inputDataTables = new ArrayList<SourceTable>();
	private Collection<TargetTable> _outputDataTables = new ArrayList<TargetTable>();

	/**
	 * The input streams by stream name.
	 */
	public Map<String, OutputStreamerInterface> getDataSources() {
		return _dataSources;
	}

	/**
	 * Null may be set here; run() in ExecuteSP skips null parameters, streams and tables.
	 */
	public void setDataSources(Map<String, OutputStreamerInterface> dataSources) {
		_dataSources = dataSources;
	}

	public Collection<SourceTable> getInputDataTables() {
		return _inputDataTables;
	}

	public void setInputDataTables(Collection<SourceTable> inputDataTables) {
		_inputDataTables = inputDataTables;
	}

	public Collection<TargetTable> getOutputDataTables() {
		return _outputDataTables;
	}

	/**
	 * Client tables in this collection get their XML written to their own output stream after the
	 * run.
	 */
	public void setOutputDataTables(Collection<TargetTable> outputDataTables) {
		_outputDataTables = outputDataTables;
	}
}
