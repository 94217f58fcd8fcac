/* Stand-in for the maker's platform library: makes the local security context of a remote one. */
package com.ralnoro.svcs.authentication.helper;

import com.ralnoro.svcs.authentication.client.SecurityContext;

import java.rmi.RemoteException;

/**
 * The local context is a new object with the same id and key.
 */
public class RemoteToLocalContextConverter implements RemoteToLocalContextConverterInterface
{
	public SecurityContext convert(SecurityContext remote) throws RemoteException
	{
		if (remote == null) {
			throw new RemoteException("No security context to convert.");
		}
		return new SecurityContext(remote.getId(), remote.getKey());
	}
}
