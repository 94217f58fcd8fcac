/* Stand-in for the maker's platform library: a service entry of the service registry. */
package com.ralnoro.svcs.registry.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Name, URL, description, keywords, dependent stored process keys and properties.
 */
public class RegisteredService
{
	private final String _name;
	private final String _url;
	private final String _description;
	private final boolean _http;
	private final boolean _document;
	private final boolean _literal;
	private final List<String> _keywords = new ArrayList<String>();
	private final List<String> _dependents = new ArrayList<String>();
	private final Properties _properties = new Properties();

	public RegisteredService(String name, String url, String description, boolean http, boolean document, boolean literal)
	{
		_name = name;
		_url = url;
		_description = description;
		_http = http;
		_document = document;
		_literal = literal;
	}

	public String getName()
	{
		return _name;
	}

	public String getURL()
	{
		return _url;
	}

	public String getDescription()
	{
		return _description;
	}

	public void addKeyword(String keyword)
	{
		_keywords.add(keyword);
	}

	public List<String> getKeywords()
	{
		return new ArrayList<String>(_keywords);
	}

	public void addDependent(String key)
	{
		_dependents.add(key);
	}

	public List<String> getDependents()
	{
		return new ArrayList<String>(_dependents);
	}

	public void addProperty(String name, String value)
	{
		_properties.setProperty(name, value);
	}

	public String getProperty(String name)
	{
		return _properties.getProperty(name);
	}

	/**
	 * A copy of the properties.
	 */
	public Properties getProperties()
	{
		Properties p = new Properties();
		p.putAll(_properties);
		return p;
	}

	@Override
	public String toString()
	{
		return _name + " " + _url + (_http ? " http" : "") + (_document ? " document" : "") + (_literal ? " literal" : "");
	}
}
