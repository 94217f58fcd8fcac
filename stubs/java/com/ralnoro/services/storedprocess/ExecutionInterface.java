/* Stand-in for the maker's platform library: one run of a stored process. */
package com.ralnoro.services.storedprocess;

import com.ralnoro.services.ServiceException;
import com.ralnoro.services.publish.ResultPackageInterface;

public interface ExecutionInterface
{
	public void setParameter(String name, String value);

	public void setInputStream(String name, String contentType, byte[] data);

	/**
	 * The XML document text of a client table.
	 */
	public void setInputTable(String name, String xml);

	/**
	 * Asks for the client output table of the name.
	 */
	public void addOutputTable(String name);

	/**
	 * Runs and waits for the end.
	 */
	public void run() throws ServiceException;

	/**
	 * Runs one-way; there is nothing to wait for.
	 */
	public void start() throws ServiceException;

	/**
	 * A server variable (SYSCC, SYSMSG or any parameter); null if unset.
	 */
	public String getVariable(String name);

	/**
	 * Null when none.
	 */
	public byte[] getOutputStream(String name);

	public String getOutputStreamContentType(String name);

	public byte[] getWebout();

	public String getWeboutContentType();

	/**
	 * Null unless the stored process is package capable.
	 */
	public ResultPackageInterface getResultPackage();

	/**
	 * XML document text.
	 */
	public String getOutputTable(String name);

	public void destroy();

	public boolean isDestroyed();
}
