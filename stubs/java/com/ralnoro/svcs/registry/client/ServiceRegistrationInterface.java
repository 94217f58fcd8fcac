/* Stand-in for the maker's platform library: adds and removes registered services. */
package com.ralnoro.svcs.registry.client;

import com.ralnoro.services.ServiceException;
import com.ralnoro.svcs.authentication.client.SecurityContext;

public interface ServiceRegistrationInterface
{
	public void register(SecurityContext ctx, RegisteredService s, String applicationName) throws ServiceException;

	public void unregister(SecurityContext ctx, RegisteredService s, String applicationName) throws ServiceException;
}
