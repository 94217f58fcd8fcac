/* Stand-in for the maker's platform library: sign-in and sign-out. */
package com.ralnoro.svcs.authentication.client;

public interface AuthenticationServiceInterface
{
	public SecurityContext logon(String user, String password) throws AuthenticationException;

	public SecurityContext logon(String user, String password, String domain) throws AuthenticationException;

	public SecurityContext logon(SubjectMatter subject) throws AuthenticationException;

	public void logoff(SecurityContext ctx);

	public boolean isLoggedOn(SecurityContext ctx);
}
