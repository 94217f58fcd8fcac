package com.ralnoro.web.services.xmla;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.axiom.om.OMElement;
import org.apache.log4j.Logger;

/**
 * The properties of an XML for Analysis request, read from its PropertyList element: the provider
 * named in DataSourceInfo, the credentials and the content wanted in the response.
 */
public class PropertiesBag {

	private static final Logger LOG = Logger.getLogger(PropertiesBag.class);

	private String _providerName;
	private String _userName;
	private String _password;
	private String _domain;
	/**
	 * Schema and data is the default when the request gives no Content property.
	 */
	private int _contentType = XMLAConstants.CONTENT_SCHEMADATA;
	private String _dataSourceInfo;
	/**
	 * Keeps every DataSourceInfo pair in order. A repeated key takes the later value but keeps its
	 * first position.
	 */
	private Map<String, String> _dataSourceProperties = new LinkedHashMap<String, String>();

	public PropertiesBag() {
		super();
	}

	/**
	 * Reads the children of a PropertyList element by local name. Unknown properties are ignored.
	 *
	 * @param propertyList  the PropertyList element
	 */
	public void parseProperties(OMElement propertyList) {
		if (propertyList == null) {
			return;
		}
		// Each property is assigned in turn, so when one is given twice the last one wins.
		Iterator<?> iter = propertyList.getChildElements();
		while (iter.hasNext()) {
			OMElement property = (OMElement) iter.next();
			String name = property.getLocalName();
			String value = property.getText();

			if ("DataSourceInfo".equals(name)) {
				parseDataSourceInfo(value);
			}
			else if ("UserName".equals(name)) {
				_userName = value;
			}
			else if ("Password".equals(name)) {
				_password = value;
			}
			else if ("Domain".equals(name)) {
				// An empty domain counts as none, so the logon without a domain is used.
				_domain = (value != null && value.trim().length() > 0) ? value.trim() : null;
			}
			else if ("Content".equals(name)) {
				_contentType = parseContent(value);
			}
			else if (LOG.isDebugEnabled()) {
				LOG.debug("Ignoring property '" + name + "'.");
			}
		}
	}

	/**
	 * Reads "Provider=name;Key=value;..." pairs; the Provider key (case ignored) names the
	 * provider.
	 */
	private void parseDataSourceInfo(String dataSourceInfo) {
		// Kept exactly as given, even when it holds no key=value pairs.
		_dataSourceInfo = dataSourceInfo;
		if (dataSourceInfo == null) {
			return;
		}
		// "Provider=P; Location=h" gives Provider→P and Location→h. Only the first '=' splits a
		// pair, so a value may contain '='. A value cannot contain ';'. Text without '=' is
		// skipped.
		for (String pair : dataSourceInfo.split(";")) {
			int index = pair.indexOf('=');
			if (index < 0) {
				continue;
			}
			String key = pair.substring(0, index).trim();
			String value = pair.substring(index + 1).trim();
			_dataSourceProperties.put(key, value);
			// The last Provider pair wins.
			if ("Provider".equalsIgnoreCase(key)) {
				_providerName = value;
			}
		}
	}

	/**
	 * Maps the Content property: SchemaData 0, Schema 1, Data 2, None 3 (case ignored). Anything
	 * else keeps the default, schema and data.
	 */
	private int parseContent(String content) {
		// A null Content becomes "". That matches no name, so it gets the warning and the default.
		String value = (content != null) ? content.trim() : "";
		if ("SchemaData".equalsIgnoreCase(value)) {
			return XMLAConstants.CONTENT_SCHEMADATA;
		}
		if ("Schema".equalsIgnoreCase(value)) {
			return XMLAConstants.CONTENT_SCHEMA;
		}
		if ("Data".equalsIgnoreCase(value)) {
			return XMLAConstants.CONTENT_DATA;
		}
		if ("None".equalsIgnoreCase(value)) {
			return XMLAConstants.CONTENT_NONE;
		}
		LOG.warn("Unknown Content property '" + value + "'; schema and data are returned.");
		return XMLAConstants.CONTENT_SCHEMADATA;
	}

	/**
	 * The provider named by DataSourceInfo; null when none was given.
	 */
	public String getProviderName() {
		return _providerName;
	}

	public String getUserName() {
		return _userName;
	}

	public String getPassword() {
		return _password;
	}

	public String getDomain() {
		return _domain;
	}

	/**
	 * The content wanted: 0 schema and data (default), 1 schema, 2 data, 3 none.
	 */
	public int getContentType() {
		return _contentType;
	}

	/**
	 * The DataSourceInfo text as given; null when none was given.
	 */
	public String getDataSourceInfo() {
		return _dataSourceInfo;
	}
}
