/* Stand-in for the maker's platform library: an application and its settings. */
package com.ralnoro.svcs.config.client;

import java.util.Properties;

public class Application
{
	private final String _name;
	private final Properties _settings;

	public Application(String name, Properties settings)
	{
		_name = name;
		_settings = new Properties();
		_settings.putAll(settings);
	}

	public String getName()
	{
		return _name;
	}

	/**
	 * A copy of the settings.
	 */
	public Properties getSettings()
	{
		Properties p = new Properties();
		p.putAll(_settings);
		return p;
	}
}
