package com.ralnoro.web.services.spring.endpoint.maker;

import com.ralnoro.web.services.maker.SPMetadata;

import java.util.List;
import java.util.Properties;

/**
 * A plain holder of a generated service's name, target namespace and stored processes.
 */
public class GeneratedService implements GeneratedServiceInterface {
	/**
	 * The fields never change, though the list they point to may.
	 */
	private final String _name;
	private final String _targetNamespace;
	private final List<SPMetadata> _storedProcesses;

	/**
	 * @param properties service properties; no caller passes any, so they are not kept
	 */
	public GeneratedService(String name, String targetNamespace, List<SPMetadata> storedProcesses, Properties properties) {
		_name = name;
		_targetNamespace = targetNamespace;
		// The list is kept as given, not copied, so later changes by the caller show through
		// getStoredProcesses.
		_storedProcesses = storedProcesses;
	}

	public String getName() {
		return _name;
	}

	public String getTargetNamespace() {
		return _targetNamespace;
	}

	public List<SPMetadata> getStoredProcesses() {
		return _storedProcesses;
	}
}
