/* Stand-in for the maker's platform library: the rows of a dataset entry. */
package com.ralnoro.services.publish;

import java.rmi.RemoteException;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public interface RemoteResultSetInterface
{
	public ResultSetMetaData getMetaData() throws RemoteException, SQLException;

	public boolean next() throws RemoteException, SQLException;

	public String getString(String columnName) throws RemoteException, SQLException;
}
