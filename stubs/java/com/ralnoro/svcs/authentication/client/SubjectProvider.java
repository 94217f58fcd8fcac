/* Stand-in for the maker's platform library: the subject of the current access control context. */
package com.ralnoro.svcs.authentication.client;

import java.security.AccessController;

import javax.security.auth.Subject;

public class SubjectProvider implements SubjectProviderInterface
{
	@SuppressWarnings("removal")
	public Subject getSubject()
	{
		return Subject.getSubject(AccessController.getContext());
	}
}
