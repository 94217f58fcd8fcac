/* Stand-in for the maker's platform library: a viewer entry of a result package. */
package com.ralnoro.services.publish;

import java.io.InputStream;
import java.io.Reader;
import java.rmi.RemoteException;

public interface ViewerEntryInterface extends EntryInterface
{
	/**
	 * 1 HTML; 2 is read through getReader, the others through getInputStream.
	 */
	public int getViewerType() throws RemoteException;

	public String getName() throws RemoteException;

	public String getMIMEType() throws RemoteException;

	public Reader getReader() throws RemoteException;

	public InputStream getInputStream() throws RemoteException;
}
