/* Stand-in for the maker's platform library: base class for per-package resource bundles. */
package com.ralnoro.util;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Loads the bundle named by the subclass's package and the given name, for example
 * com.ralnoro.web.services.Resources.
 */
public abstract class RBBase
{
	private final String _bundleName;

	protected RBBase(String name)
	{
		_bundleName = getClass().getPackage().getName() + "." + name;
	}

	public String _getStringResource(String key)
	{
		return _getResources().getString(key);
	}

	public String _getStringResource(String key, Locale locale)
	{
		return ResourceBundle.getBundle(_bundleName, locale, getClass().getClassLoader()).getString(key);
	}

	public ResourceBundle _getResources()
	{
		return ResourceBundle.getBundle(_bundleName, Locale.getDefault(), getClass().getClassLoader());
	}
}
