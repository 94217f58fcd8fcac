/* Stand-in for the maker's platform library: the dynamic prompt value provider of a user. */
package com.ralnoro.prompts.valueprovider.dynamic;

import com.ralnoro.prompts.DataProviderInterface;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.storage.exception.ServerConnectionException;

/**
 * Open until closed; a closed provider cannot build prompt values.
 */
public class DataProvider implements DataProviderInterface
{
	private final UserContextInterface _userContext;
	private volatile boolean _closed;

	public DataProvider(UserContextInterface uc)
	{
		_userContext = uc;
	}

	public void close() throws ServerConnectionException
	{
		_closed = true;
	}

	public boolean isClosed()
	{
		return _closed;
	}

	public UserContextInterface getUserContext()
	{
		return _userContext;
	}
}
