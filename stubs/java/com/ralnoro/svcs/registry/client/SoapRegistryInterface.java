/* Stand-in for the maker's platform library: looks up registered SOAP services. */
package com.ralnoro.svcs.registry.client;

import com.ralnoro.svcs.authentication.client.SecurityContext;

import java.util.List;
import java.util.Map;

public interface SoapRegistryInterface
{
	/**
	 * Null when there is none.
	 */
	public RegisteredService getSoapService(SecurityContext ctx, String name);

	/**
	 * By name, the services every filter accepts.
	 */
	public Map<String, RegisteredService> getSoapServices(SecurityContext ctx, List<ServiceFilterInterface> filters);
}
