/* Stand-in for the maker's platform library: a dataset entry of a result package. */
package com.ralnoro.services.publish;

import java.rmi.RemoteException;

public interface DatasetEntryInterface extends LibraryMemberEntryInterface
{
	public RemoteResultSetInterface getRemoteResultSet() throws RemoteException;
}
