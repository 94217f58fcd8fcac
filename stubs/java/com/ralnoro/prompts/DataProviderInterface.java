/* Stand-in for the maker's platform library: a connection that supplies dynamic prompt values. */
package com.ralnoro.prompts;

import com.ralnoro.storage.exception.ServerConnectionException;

public interface DataProviderInterface
{
	public void close() throws ServerConnectionException;
}
