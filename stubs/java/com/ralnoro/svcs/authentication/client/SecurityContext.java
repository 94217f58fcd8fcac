/* Stand-in for the maker's platform library: the security context of a signed-in user. */
package com.ralnoro.svcs.authentication.client;

import java.io.Serializable;

/**
 * A user id and the key of the sign-in that made it.
 */
public class SecurityContext implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String _id;
	private String _key;

	public SecurityContext()
	{
	}

	public SecurityContext(String key)
	{
		_key = key;
	}

	public SecurityContext(String id, String key)
	{
		_id = id;
		_key = key;
	}

	public String getId()
	{
		return _id;
	}

	public void setId(String id)
	{
		_id = id;
	}

	public String getKey()
	{
		return _key;
	}

	public void setKey(String key)
	{
		_key = key;
	}
}
