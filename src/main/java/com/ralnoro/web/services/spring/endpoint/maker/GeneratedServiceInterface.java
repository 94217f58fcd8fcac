package com.ralnoro.web.services.spring.endpoint.maker;

import com.ralnoro.web.services.maker.SPMetadata;

import java.util.List;

/**
 * A service made by the web service maker: its name, target namespace and the stored processes
 * that are its operations.
 */
public interface GeneratedServiceInterface {

	public String getName();

	public String getTargetNamespace();

	/**
	 * GeneratedService returns its list uncopied, so callers see the caller's list.
	 */
	public List<SPMetadata> getStoredProcesses();
}
