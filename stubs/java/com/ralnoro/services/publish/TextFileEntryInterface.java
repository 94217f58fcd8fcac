/* Stand-in for the maker's platform library: a text file entry of a result package. */
package com.ralnoro.services.publish;

import java.io.Reader;
import java.rmi.RemoteException;

public interface TextFileEntryInterface extends EntryInterface
{
	public String getName() throws RemoteException;

	public String getMIMEType() throws RemoteException;

	public Reader getReader() throws RemoteException;
}
