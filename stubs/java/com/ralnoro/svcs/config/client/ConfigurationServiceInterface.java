/* Stand-in for the maker's platform library: the configuration service. */
package com.ralnoro.svcs.config.client;

public interface ConfigurationServiceInterface
{
	/**
	 * Null when the application is unknown.
	 */
	public Application getApplication(String name);

	public void reload();
}
