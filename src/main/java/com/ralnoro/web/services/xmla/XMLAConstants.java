package com.ralnoro.web.services.xmla;

import javax.xml.namespace.QName;

/**
 * Names used by the XML for Analysis requests and responses.
 */
public class XMLAConstants {

	/**
	 * The XML for Analysis namespace.
	 */
	public static final String XMLA_NS = "urn:schemas-microsoft-com:xml-analysis";

	/**
	 * The prefix used for the XML for Analysis namespace.
	 */
	public static final String XMLA_NS_PREFIX = "n";

	/**
	 * The namespace of the rows in a Discover response.
	 */
	public static final String ROWSET_NS = "urn:schemas-microsoft-com:xml-analysis:rowset";

	/**
	 * The XML Schema namespace.
	 */
	public static final String XSD_NS = "http://www.w3.org/2001/XMLSchema";

	/**
	 * The Discover request type element.
	 */
	public static final QName REQUESTTYPE_TAG = new QName(XMLA_NS, "RequestType", XMLA_NS_PREFIX);

	/**
	 * The Discover restrictions element.
	 */
	public static final QName RESTRICTIONS_TAG = new QName(XMLA_NS, "Restrictions", XMLA_NS_PREFIX);

	/**
	 * The properties element of Discover and Execute.
	 */
	public static final QName PROPERTIES_TAG = new QName(XMLA_NS, "Properties", XMLA_NS_PREFIX);

	/**
	 * The Execute command element.
	 */
	public static final QName COMMAND_TAG = new QName(XMLA_NS, "Command", XMLA_NS_PREFIX);

	/**
	 * The Discover response element.
	 */
	public static final QName DISCOVERRESPONSE_TAG = new QName(XMLA_NS, "DiscoverResponse", XMLA_NS_PREFIX);

	/**
	 * The Execute response element.
	 */
	public static final QName EXECUTERESPONSE_TAG = new QName(XMLA_NS, "ExecuteResponse", XMLA_NS_PREFIX);

	/**
	 * The return element of both responses.
	 */
	public static final QName RETURN_TAG = new QName(XMLA_NS, "return", XMLA_NS_PREFIX);

	/**
	 * The fault detail element.
	 */
	public static final QName ERROR_TAG = new QName(XMLA_NS, "Error", XMLA_NS_PREFIX);

	/**
	 * The error code attribute of the fault detail element.
	 */
	public static final QName ERRORCODE_ATTR = new QName("ErrorCode");

	/**
	 * The description attribute of the fault detail element.
	 */
	public static final QName DESCRIPTION_ATTR = new QName("Description");

	/**
	 * The source attribute of the fault detail element.
	 */
	public static final QName SOURCE_ATTR = new QName("Source");

	/**
	 * The help file attribute of the fault detail element.
	 */
	public static final QName HELPFILE_ATTR = new QName("HelpFile");

	/**
	 * Content property values: schema and data, schema only, data only, nothing.
	 */
	public static final int CONTENT_SCHEMADATA = 0;
	/**
	 * The values 0 to 3 are what PropertiesBag.parseContent returns and getContentType documents.
	 * They must stay in step.
	 */
	public static final int CONTENT_SCHEMA = 1;
	public static final int CONTENT_DATA = 2;
	public static final int CONTENT_NONE = 3;

	/**
	 * The Discover request types served.
	 */
	public static final String DISCOVER_DATASOURCES = "DISCOVER_DATASOURCES";
	/**
	 * STOREDPROCESSES has no DISCOVER_ prefix, unlike the other three.
	 */
	public static final String DISCOVER_SCHEMA_ROWSETS = "DISCOVER_SCHEMA_ROWSETS";
	public static final String DISCOVER_PROPERTIES = "DISCOVER_PROPERTIES";
	public static final String STOREDPROCESSES = "STOREDPROCESSES";

	/**
	 * Holds constants only and is never instantiated.
	 */
	private XMLAConstants() {
	}
}
