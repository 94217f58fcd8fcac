/* Stand-in for the maker's platform library: a stored process server whose executions echo. */
package com.ralnoro.services.storedprocess;

import com.ralnoro.services.ServiceException;
import com.ralnoro.services.storedprocess.metadata.StoredProcess;

public class StoredProcessService implements StoredProcessServiceInterface
{
	public ExecutionInterface newExecution(StoredProcess storedProcess) throws ServiceException
	{
		if (storedProcess == null) {
			throw new ServiceException("No stored process to run.");
		}
		return new Execution(storedProcess);
	}
}
