/* Stand-in for the maker's platform library: wraps a container subject for sign-in. */
package com.ralnoro.svcs.authentication.client;

import javax.security.auth.Subject;

public class SubjectMatter
{
	private final Subject _subject;

	public SubjectMatter(Subject subject)
	{
		_subject = subject;
	}

	public Subject getSubject()
	{
		return _subject;
	}
}
