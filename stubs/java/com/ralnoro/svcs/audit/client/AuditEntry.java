/* Stand-in for the maker's platform library: one property of an audit record. */
package com.ralnoro.svcs.audit.client;

public class AuditEntry
{
	private String _propertyName;
	private String _newValue;

	public String getPropertyName()
	{
		return _propertyName;
	}

	public void setPropertyName(String propertyName)
	{
		_propertyName = propertyName;
	}

	public String getNewValue()
	{
		return _newValue;
	}

	public void setNewValue(String newValue)
	{
		_newValue = newValue;
	}
}
