/* Stand-in for the maker's platform library: a file of an HTML entry. */
package com.ralnoro.services.publish;

import java.io.InputStream;
import java.rmi.RemoteException;

public interface HTMLFileInterface
{
	/**
	 * 1 body; companions 2 body, 3 frame, 4 contents, 5 page companion.
	 */
	public int getRole() throws RemoteException;

	public String getURL() throws RemoteException;

	public String getMIMEType() throws RemoteException;

	public String getEncoding() throws RemoteException;

	public InputStream getInputStream() throws RemoteException;
}
