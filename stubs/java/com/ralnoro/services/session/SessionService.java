/* Stand-in for the maker's platform library: sessions kept in memory by key. */
package com.ralnoro.services.session;

import com.ralnoro.services.information.InformationServiceInterface;
import com.ralnoro.services.storedprocess.StoredProcessServiceInterface;
import com.ralnoro.services.user.UserContext;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.svcs.authentication.client.AuthenticationService;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Sessions by security context key, made on first use; a destroyed session is removed and the
 * next call for its key makes a new one.
 */
public class SessionService implements SessionServiceInterface
{
	private final Map<String, SessionContext> _sessions = new HashMap<String, SessionContext>();
	private InformationServiceInterface _informationService;
	private StoredProcessServiceInterface _storedProcessService;
	private AuthenticationService _authenticationService;

	public void setInformationService(InformationServiceInterface informationService)
	{
		_informationService = informationService;
	}

	public InformationServiceInterface getInformationService()
	{
		return _informationService;
	}

	public void setStoredProcessService(StoredProcessServiceInterface storedProcessService)
	{
		_storedProcessService = storedProcessService;
	}

	public StoredProcessServiceInterface getStoredProcessService()
	{
		return _storedProcessService;
	}

	/**
	 * Optional: when set, the user context of a session made by key names the user signed in
	 * with that key.
	 */
	public void setAuthenticationService(AuthenticationService authenticationService)
	{
		_authenticationService = authenticationService;
	}

	public SessionContextInterface getSessionContext(String key) throws RemoteException
	{
		return getSessionContext(key, null);
	}

	/**
	 * The live session of the key, made for the given user context (or a new one) when there is
	 * none.
	 */
	public synchronized SessionContextInterface getSessionContext(String key, UserContextInterface userContext) throws RemoteException
	{
		if (key == null) {
			throw new RemoteException("A session needs a key.");
		}
		SessionContext session = _sessions.get(key);
		if (session == null || session.isDestroyed()) {
			if (userContext == null) {
				String userId = (_authenticationService == null) ? null : _authenticationService.getUserId(key);
				userContext = new UserContext(userId, key, this);
			}
			session = new SessionContext(key, userContext, this);
			_sessions.put(key, session);
		}
		return session;
	}

	/**
	 * The application's own user context: a user context of the given user on a new key, whose
	 * getSessionContext() always gives a live session.
	 */
	public UserContextInterface getApplicationUserContext(String userId)
	{
		return new UserContext(userId, UUID.randomUUID().toString(), this);
	}

	synchronized void removed(String key, SessionContext session)
	{
		if (_sessions.get(key) == session) {
			_sessions.remove(key);
		}
	}
}
