/* Stand-in for the maker's platform library: a binary file entry of a result package. */
package com.ralnoro.services.publish;

import java.io.InputStream;
import java.rmi.RemoteException;

public interface BinaryFileEntryInterface extends EntryInterface
{
	public String getName() throws RemoteException;

	public String getMIMEType() throws RemoteException;

	public InputStream getInputStream() throws RemoteException;
}
