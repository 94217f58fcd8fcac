/* Stand-in for the maker's platform library: a session lock that cannot be taken or released. */
package com.ralnoro.services.session;

public class LockingException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public LockingException(String message)
	{
		super(message);
	}
}
