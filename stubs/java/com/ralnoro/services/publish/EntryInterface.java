/* Stand-in for the maker's platform library: an entry of a result package. */
package com.ralnoro.services.publish;

import com.ralnoro.services.util.AttributeMapInterface;

import java.rmi.RemoteException;

public interface EntryInterface
{
	public String getDescription() throws RemoteException;

	/**
	 * Null when the entry has none.
	 */
	public AttributeMapInterface getNameValuePairs() throws RemoteException;
}
