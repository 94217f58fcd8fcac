/* Stand-in for the maker's platform library: who performed an audited action. */
package com.ralnoro.svcs.audit.client;

public class ActionExecutor
{
	private String _executorName;

	public String getExecutorName()
	{
		return _executorName;
	}

	public void setExecutorName(String executorName)
	{
		_executorName = executorName;
	}
}
