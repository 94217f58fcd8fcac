package com.ralnoro.web.services.maker;

import java.io.ByteArrayOutputStream;

/**
 * An output table of a stored process. A client table's XML is written to getOutputStream() and
 * returned in the response; a server table names a library and member on the server.
 */
public class TargetTable {
	private final String _tablename;
	/**
	 * False until set, so a new table counts as a server table named by library and member.
	 */
	private boolean _clientTable = false;
	private String _xmlLibnameOptions;
	private String _libname;
	private String _membername;
	/**
	 * Created once with the table and never replaced, so every caller of getOutputStream() writes
	 * into and reads from the same buffer.
	 */
	private final ByteArrayOutputStream _outputStream = new ByteArrayOutputStream();

	/**
	 * Only the name is fixed here; the kind, options, library and member stay null or false until
	 * their setters are called.
	 */
	public TargetTable(String tablename) {
		_tablename = tablename;
	}

	/**
	 * The name of the stored process's table parameter.
	 */
	public String getTablename() {
		return _tablename;
	}

	public boolean isClientTable() {
		return _clientTable;
	}

	public void setClientTable(boolean clientTable) {
		_clientTable = clientTable;
	}

	/**
	 * Options for the XML library that reads or writes a client table, or null.
	 */
	public String getXmlLibnameOptions() {
		return _xmlLibnameOptions;
	}

	public void setXmlLibnameOptions(String xmlLibnameOptions) {
		_xmlLibnameOptions = xmlLibnameOptions;
	}

	/**
	 * Receives a client table's XML once the stored process has run.
	 */
	public ByteArrayOutputStream getOutputStream() {
		return _outputStream;
	}

	/**
	 * The library of a server table.
	 */
	public String getLibname() {
		return _libname;
	}

	public void setLibname(String libname) {
		_libname = libname;
	}

	/**
	 * The member (table) name: of a server table, or the row element name of a client table.
	 */
	public String getMembername() {
		return _membername;
	}

	public void setMembername(String membername) {
		_membername = membername;
	}
}
