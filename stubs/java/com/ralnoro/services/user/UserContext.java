/* Stand-in for the maker's platform library: the user context of one session key. */
package com.ralnoro.services.user;

import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.InformationService;
import com.ralnoro.services.information.InformationServiceInterface;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.session.SessionService;
import com.ralnoro.services.storedprocess.StoredProcessServiceInterface;

import java.rmi.RemoteException;

/**
 * A user id and session key; the services come from the session service.
 */
public class UserContext implements UserContextInterface
{
	private final String _userId;
	private final String _key;
	private final SessionService _sessionService;

	public UserContext(String userId, String key, SessionService sessionService)
	{
		_userId = userId;
		_key = key;
		_sessionService = sessionService;
	}

	public String getUserId()
	{
		return _userId;
	}

	/**
	 * The live session of this user's key; a destroyed one is replaced.
	 */
	public SessionContextInterface getSessionContext() throws RemoteException
	{
		return _sessionService.getSessionContext(_key, this);
	}

	public InformationServiceInterface getInformationService()
	{
		return _sessionService.getInformationService();
	}

	public StoredProcessServiceInterface getStoredProcessService()
	{
		return _sessionService.getStoredProcessService();
	}

	/**
	 * Reads the stored process definitions again.
	 */
	public void refreshRepositoryData() throws RemoteException, ServiceException
	{
		InformationServiceInterface is = getInformationService();
		if (is instanceof InformationService) {
			try {
				((InformationService) is).reload();
			}
			catch (RuntimeException e) {
				throw new ServiceException("Could not reload the stored process definitions.", e);
			}
		}
	}
}
