/* Stand-in for the maker's platform library: chooses services of the registry. */
package com.ralnoro.svcs.registry.client;

public interface ServiceFilterInterface
{
	public boolean accept(RegisteredService service);
}
