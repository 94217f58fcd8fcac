/* Stand-in for the maker's platform library: accepts services that carry all its keywords. */
package com.ralnoro.svcs.registry.client;

import java.util.ArrayList;
import java.util.List;

public class KeywordServiceFilter implements ServiceFilterInterface
{
	private final List<String> _keywords = new ArrayList<String>();

	public void addKeyword(String keyword)
	{
		_keywords.add(keyword);
	}

	public boolean accept(RegisteredService service)
	{
		return service != null && service.getKeywords().containsAll(_keywords);
	}
}
