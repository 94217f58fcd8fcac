/* Stand-in for the maker's platform library: a result package, itself an entry so packages can nest. */
package com.ralnoro.services.publish;

import java.rmi.RemoteException;

public interface ResultPackageInterface extends EntryInterface
{
	public String getAbstract() throws RemoteException;

	public EntryInterface[] getEntries() throws RemoteException;
}
