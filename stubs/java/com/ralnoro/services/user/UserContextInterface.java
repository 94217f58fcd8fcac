/* Stand-in for the maker's platform library: a user with a session and the platform services. */
package com.ralnoro.services.user;

import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.InformationServiceInterface;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.storedprocess.StoredProcessServiceInterface;

import java.rmi.RemoteException;

public interface UserContextInterface
{
	public String getUserId();

	public SessionContextInterface getSessionContext() throws RemoteException;

	public InformationServiceInterface getInformationService();

	public StoredProcessServiceInterface getStoredProcessService();

	public void refreshRepositoryData() throws RemoteException, ServiceException;
}
