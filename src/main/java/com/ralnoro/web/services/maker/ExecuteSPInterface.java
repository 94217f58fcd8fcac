package com.ralnoro.web.services.maker;

import com.ralnoro.web.services.SecurityContextHelper;
import com.ralnoro.web.services.WSException;

import java.util.Properties;

/**
 * Runs a stored process on the stored process server.
 */
public interface ExecuteSPInterface {

	/**
	 * Runs the stored process with parameters, streams and tables and returns all its results. The
	 * caller destroys the returned execution bag once the response is written, unless it is
	 * one-way.
	 *
	 * @param name the service name or stored process path the call came in on
	 * @param namespace the namespace of the service
	 * @param spMetadata the stored process
	 * @param input the parameter values, input streams and tables
	 * @param securityContextHelper gives the session to run in
	 * @param configProps the service's configuration
	 */
	public ComplexStoredProcessResults execute(String name, String namespace, SPMetadata spMetadata,
			ComplexStoredProcessInput input, SecurityContextHelper securityContextHelper, Properties configProps)
			throws WSException;

	/**
	 * Runs the stored process with parameters only and returns its output parameters and _WEBOUT
	 * text.
	 */
	public SimpleStoredProcessResults execute(String name, String namespace, SPMetadata spMetadata,
			SimpleStoredProcessInput input, SecurityContextHelper securityContextHelper, Properties configProps)
			throws WSException;
}
