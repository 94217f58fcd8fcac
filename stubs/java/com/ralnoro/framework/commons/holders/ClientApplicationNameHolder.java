/* Stand-in for the maker's platform library: the client application name of the current thread. */
package com.ralnoro.framework.commons.holders;

/**
 * Holds the name of the calling application per thread.
 */
public class ClientApplicationNameHolder
{
	private static final ThreadLocal<String> NAME = new ThreadLocal<String>();

	public static void setName(String name)
	{
		NAME.set(name);
	}

	public static String getName()
	{
		return NAME.get();
	}
}
