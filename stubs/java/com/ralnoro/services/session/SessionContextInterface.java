/* Stand-in for the maker's platform library: a session with attributes and a lock. */
package com.ralnoro.services.session;

import com.ralnoro.services.user.UserContextInterface;

import java.rmi.RemoteException;

public interface SessionContextInterface
{
	public String getEntityKey() throws RemoteException;

	public UserContextInterface getUserContext() throws RemoteException;

	public Object getAttribute(String name) throws RemoteException;

	public void setAttribute(String name, Object value) throws RemoteException;

	/**
	 * Takes the lock and returns its token; LockingException when it is held already.
	 */
	public Object lock(String applicationName) throws RemoteException;

	/**
	 * Releases the lock; LockingException when the token is not the current lock's.
	 */
	public void unlock(Object lockToken) throws RemoteException;

	public void destroy() throws RemoteException;

	public boolean isDestroyed();
}
