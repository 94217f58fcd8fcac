/* Stand-in for the maker's platform library: one application's settings from a properties file. */
package com.ralnoro.svcs.config.client;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.springframework.core.io.Resource;

/**
 * Knows one application, named by setApplicationName (any name when unset), whose settings are
 * the properties file; reload reads the file again.
 */
public class ConfigurationService implements ConfigurationServiceInterface
{
	private String _applicationName;
	private Resource _settingsResource;
	private volatile Properties _settings = new Properties();

	public void setApplicationName(String applicationName)
	{
		_applicationName = applicationName;
	}

	public void setSettings(Resource settings)
	{
		_settingsResource = settings;
		reload();
	}

	public Application getApplication(String name)
	{
		if (name == null || (_applicationName != null && !_applicationName.equals(name))) {
			return null;
		}
		return new Application(name, _settings);
	}

	public void reload()
	{
		if (_settingsResource == null) {
			return;
		}
		Properties p = new Properties();
		try {
			InputStream is = _settingsResource.getInputStream();
			try {
				p.load(is);
			}
			finally {
				is.close();
			}
		}
		catch (IOException e) {
			throw new IllegalStateException("Cannot read the settings from " + _settingsResource.getDescription() + ": " + e.getMessage(), e);
		}
		_settings = p;
	}
}
