/* Stand-in for the maker's platform library: an in-memory session. */
package com.ralnoro.services.session;

import com.ralnoro.services.user.UserContextInterface;

import java.rmi.RemoteException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A session of one key: its user context, attributes, one lock at a time. After destroy every
 * call but isDestroyed and destroy fails with a RemoteException.
 */
public class SessionContext implements SessionContextInterface
{
	private final String _key;
	private final UserContextInterface _userContext;
	private final SessionService _service;
	private final Map<String, Object> _attributes = new ConcurrentHashMap<String, Object>();
	private Object _lockToken;
	private String _lockOwner;
	private volatile boolean _destroyed;

	public SessionContext(String key, UserContextInterface userContext, SessionService service)
	{
		_key = key;
		_userContext = userContext;
		_service = service;
	}

	public String getEntityKey() throws RemoteException
	{
		checkLive();
		return _key;
	}

	public UserContextInterface getUserContext() throws RemoteException
	{
		checkLive();
		return _userContext;
	}

	public Object getAttribute(String name) throws RemoteException
	{
		checkLive();
		return _attributes.get(name);
	}

	/**
	 * A null value removes the attribute.
	 */
	public void setAttribute(String name, Object value) throws RemoteException
	{
		checkLive();
		if (value == null) {
			_attributes.remove(name);
		}
		else {
			_attributes.put(name, value);
		}
	}

	public synchronized Object lock(String applicationName) throws RemoteException
	{
		checkLive();
		if (_lockToken != null) {
			throw new LockingException("Session " + _key + " is locked by '" + _lockOwner + "'.");
		}
		_lockToken = new Object();
		_lockOwner = applicationName;
		return _lockToken;
	}

	public synchronized void unlock(Object lockToken) throws RemoteException
	{
		checkLive();
		if (lockToken == null || lockToken != _lockToken) {
			throw new LockingException("The token does not hold the lock of session " + _key + ".");
		}
		_lockToken = null;
		_lockOwner = null;
	}

	public synchronized void destroy() throws RemoteException
	{
		if (!_destroyed) {
			_destroyed = true;
			_attributes.clear();
			_lockToken = null;
			_lockOwner = null;
			_service.removed(_key, this);
		}
	}

	public boolean isDestroyed()
	{
		return _destroyed;
	}

	private void checkLive() throws RemoteException
	{
		if (_destroyed) {
			throw new RemoteException("Session " + _key + " has been destroyed.");
		}
	}
}
