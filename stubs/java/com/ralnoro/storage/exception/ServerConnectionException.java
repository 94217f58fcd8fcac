/* Stand-in for the maker's platform library: a lost or closed server connection. */
package com.ralnoro.storage.exception;

public class ServerConnectionException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ServerConnectionException()
	{
		super();
	}

	public ServerConnectionException(String message)
	{
		super(message);
	}

	public ServerConnectionException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
