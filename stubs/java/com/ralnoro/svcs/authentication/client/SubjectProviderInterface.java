/* Stand-in for the maker's platform library: gives the container authenticated subject. */
package com.ralnoro.svcs.authentication.client;

import javax.security.auth.Subject;

public interface SubjectProviderInterface
{
	/**
	 * The subject of the current access control context, or null.
	 */
	public Subject getSubject();
}
