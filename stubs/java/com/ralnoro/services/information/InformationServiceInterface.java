/* Stand-in for the maker's platform library: stored process definitions of the repository. */
package com.ralnoro.services.information;

import com.ralnoro.services.storedprocess.metadata.StoredProcess;

import java.util.List;

public interface InformationServiceInterface
{
	/**
	 * Null when there is none.
	 */
	public StoredProcess getStoredProcessByPath(String path);

	/**
	 * Null when there is none.
	 */
	public StoredProcess getStoredProcessByKey(String key);

	public boolean isFolder(String path);

	/**
	 * The stored processes in the folder and its subfolders, in path order.
	 */
	public List<StoredProcess> getStoredProcessesInFolder(String folderPath);

	/**
	 * In path order.
	 */
	public List<StoredProcess> getStoredProcessesWithKeyword(String keyword);

	/**
	 * In path order.
	 */
	public List<StoredProcess> getStoredProcesses();
}
