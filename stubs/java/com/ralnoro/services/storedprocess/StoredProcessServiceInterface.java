/* Stand-in for the maker's platform library: the stored process server. */
package com.ralnoro.services.storedprocess;

import com.ralnoro.services.ServiceException;
import com.ralnoro.services.storedprocess.metadata.StoredProcess;

public interface StoredProcessServiceInterface
{
	public ExecutionInterface newExecution(StoredProcess storedProcess) throws ServiceException;
}
