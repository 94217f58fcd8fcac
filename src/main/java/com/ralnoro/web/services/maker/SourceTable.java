package com.ralnoro.web.services.maker;

import org.apache.axiom.om.OMElement;

/**
 * An input table of a stored process. A client table carries its data as XML in the request
 * (the Value element); a server table names a library and member on the server.
 */
public class SourceTable {
	private final String _tablename;
	/**
	 * A new table counts as a server table until this is set to true.
	 */
	private boolean _clientTable = false;
	private String _xmlLibnameOptions;
	private String _libname;
	private String _membername;
	private OMElement _value;

	public SourceTable(String tablename) {
		// The name is fixed here; every other property can still change after construction.
		_tablename = tablename;
	}

	/**
	 * The name of the stored process's table parameter.
	 */
	public String getTablename() {
		return _tablename;
	}

	/**
	 * When true, the value and XML library options describe the table; when false, the library and
	 * member name do.
	 */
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
	 * The Value element holding a client table's XML, or null.
	 */
	public OMElement getValue() {
		return _value;
	}

	public void setValue(OMElement value) {
		_value = value;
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
