/* Stand-in for the maker's platform library: a failed sign-in. */
package com.ralnoro.svcs.authentication.client;

public class AuthenticationException extends Exception
{
	private static final long serialVersionUID = 1L;

	public AuthenticationException(String message)
	{
		super(message);
	}
}
