/* Stand-in for the maker's platform library: a reference entry of a result package. */
package com.ralnoro.services.publish;

import java.rmi.RemoteException;

public interface ReferenceEntryInterface extends EntryInterface
{
	public String getReferenceType() throws RemoteException;

	public String getReference() throws RemoteException;
}
