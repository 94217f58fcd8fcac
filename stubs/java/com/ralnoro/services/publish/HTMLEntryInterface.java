/* Stand-in for the maker's platform library: an HTML entry of a result package: a main file and companion files. */
package com.ralnoro.services.publish;

import java.rmi.RemoteException;

public interface HTMLEntryInterface extends EntryInterface
{
	public HTMLFileInterface getFile() throws RemoteException;

	public HTMLFileInterface[] getCompanionFiles() throws RemoteException;
}
