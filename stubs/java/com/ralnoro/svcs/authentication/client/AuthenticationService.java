/* Stand-in for the maker's platform library: sign-in against a users properties file. */
package com.ralnoro.svcs.authentication.client;

import java.io.IOException;
import java.io.InputStream;
import java.security.Principal;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.springframework.core.io.Resource;

/**
 * Users and passwords come from a properties file (user=password). A sign-in gives a security
 * context whose id is the user and whose key is a new random UUID; it stays signed in until
 * logoff.
 */
public class AuthenticationService implements AuthenticationServiceInterface
{
	private static final Logger LOG = Logger.getLogger(AuthenticationService.class);

	private Properties _users = new Properties();
	private final Map<String, SecurityContext> _loggedOn = new ConcurrentHashMap<String, SecurityContext>();

	/**
	 * Reads the users file.
	 */
	public void setUsers(Resource users) throws IOException
	{
		Properties p = new Properties();
		InputStream is = users.getInputStream();
		try {
			p.load(is);
		}
		finally {
			is.close();
		}
		_users = p;
	}

	public SecurityContext logon(String user, String password) throws AuthenticationException
	{
		String known = (user == null) ? null : _users.getProperty(user);
		if (known == null || !known.equals(password)) {
			throw new AuthenticationException("Invalid user id or password for user '" + user + "'.");
		}
		return newContext(user);
	}

	/**
	 * The domain is not used.
	 */
	public SecurityContext logon(String user, String password, String domain) throws AuthenticationException
	{
		return logon(user, password);
	}

	/**
	 * Signs in the first principal of the subject; it must be a user of the file.
	 */
	public SecurityContext logon(SubjectMatter subject) throws AuthenticationException
	{
		if (subject == null || subject.getSubject() == null) {
			throw new AuthenticationException("No subject to sign in.");
		}
		Iterator<Principal> principals = subject.getSubject().getPrincipals().iterator();
		if (!principals.hasNext()) {
			throw new AuthenticationException("The subject has no principal.");
		}
		String user = principals.next().getName();
		if (user == null || !_users.containsKey(user)) {
			throw new AuthenticationException("Unknown user '" + user + "'.");
		}
		return newContext(user);
	}

	public void logoff(SecurityContext ctx)
	{
		if (ctx != null && ctx.getKey() != null) {
			_loggedOn.remove(ctx.getKey());
		}
	}

	public boolean isLoggedOn(SecurityContext ctx)
	{
		return ctx != null && ctx.getKey() != null && _loggedOn.containsKey(ctx.getKey());
	}

	/**
	 * The user id of a signed-in key, or null.
	 */
	public String getUserId(String key)
	{
		SecurityContext ctx = (key == null) ? null : _loggedOn.get(key);
		return (ctx == null) ? null : ctx.getId();
	}

	private SecurityContext newContext(String user)
	{
		SecurityContext ctx = new SecurityContext(user, UUID.randomUUID().toString());
		_loggedOn.put(ctx.getKey(), new SecurityContext(ctx.getId(), ctx.getKey()));
		if (LOG.isDebugEnabled()) {
			LOG.debug("Signed in user '" + user + "'.");
		}
		return ctx;
	}
}
