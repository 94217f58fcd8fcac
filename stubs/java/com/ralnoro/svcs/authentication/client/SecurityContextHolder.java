/* Stand-in for the maker's platform library: the security context of the current thread. */
package com.ralnoro.svcs.authentication.client;

/**
 * Keeps one security context per thread.
 */
public class SecurityContextHolder
{
	private static final ThreadLocal<SecurityContext> CONTEXT = new ThreadLocal<SecurityContext>();

	public static SecurityContext getSecurityContext()
	{
		return CONTEXT.get();
	}

	public static void setSecurityContext(SecurityContext ctx)
	{
		CONTEXT.set(ctx);
	}

	public static void clear()
	{
		CONTEXT.remove();
	}
}
