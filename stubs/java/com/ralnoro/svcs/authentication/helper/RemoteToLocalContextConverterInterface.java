/* Stand-in for the maker's platform library: turns a remote security context into a local one. */
package com.ralnoro.svcs.authentication.helper;

import com.ralnoro.svcs.authentication.client.SecurityContext;

import java.rmi.RemoteException;

public interface RemoteToLocalContextConverterInterface
{
	public SecurityContext convert(SecurityContext remote) throws RemoteException;
}
