/* Stand-in for the maker's platform library: looks up registered services. */
package com.ralnoro.svcs.registry.client;

import com.ralnoro.svcs.authentication.client.SecurityContext;

public interface ServiceRegistryInterface
{
	/**
	 * Null when there is none.
	 */
	public RegisteredService getService(SecurityContext ctx, String name);

	public void reload();
}
