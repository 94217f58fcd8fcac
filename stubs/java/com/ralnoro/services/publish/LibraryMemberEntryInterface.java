/* Stand-in for the maker's platform library: a library member entry of a result package. */
package com.ralnoro.services.publish;

import java.rmi.RemoteException;

public interface LibraryMemberEntryInterface extends EntryInterface
{
	/**
	 * 1 dataset, 2 catalog, 3 MDDB, 4 FDB, 5 SQL view.
	 */
	public int getLibraryMemberType() throws RemoteException;

	public String getLibraryName() throws RemoteException;

	public String getMemberName() throws RemoteException;
}
