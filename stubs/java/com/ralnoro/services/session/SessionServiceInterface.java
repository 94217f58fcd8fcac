/* Stand-in for the maker's platform library: finds the session of a security context key. */
package com.ralnoro.services.session;

import java.rmi.RemoteException;

public interface SessionServiceInterface
{
	/**
	 * The live session of the key, made on first use.
	 */
	public SessionContextInterface getSessionContext(String key) throws RemoteException;
}
