package com.ralnoro.web.services.maker;

import javax.xml.namespace.QName;

/**
 * Names used by the web service maker: the WSDL SOAP extension elements and the elements of the
 * WebServiceMaker messages.
 */
public class MakerConstants {

	/**
	 * The namespace of the WSDL SOAP 1.1 binding extensions.
	 */
	private static final String WSDL_SOAP_NS = "http://schemas.xmlsoap.org/wsdl/soap/";

	/**
	 * The SOAP 1.1 binding extension elements of WSDL. SOAP 1.2 bindings use another namespace, so
	 * their elements never equal these QNames.
	 */
	public static final QName SOAP_BINDING = new QName(WSDL_SOAP_NS, "binding");
	public static final QName SOAP_OPERATION = new QName(WSDL_SOAP_NS, "operation");
	public static final QName SOAP_BODY = new QName(WSDL_SOAP_NS, "body");
	public static final QName SOAP_ADDRESS = new QName(WSDL_SOAP_NS, "address");

	/**
	 * The namespace of the WebServiceMaker messages.
	 */
	public static final String WEBSERVICEMAKER_NS = "http://support.ralnoro.com/xml/namespace/biwebservices/webservicemaker-9.2";

	/**
	 * The prefix of the WebServiceMaker message elements.
	 */
	private static final String WEBSERVICEMAKER_NS_PREFIX = "n";

	/**
	 * The prefix of the WebServiceMaker fault detail elements.
	 */
	private static final String FAULT_NS_PREFIX = "fault";

	/**
	 * Every maker message element shares the maker namespace and the preferred prefix "n". QName
	 * equality compares only namespace and local part, so the prefix never affects a match.
	 */
	public static final QName SERVICENAME_TAG = makerTag("serviceName");
	public static final QName SERVICENAMESPACE_TAG = makerTag("serviceNamespace");
	public static final QName STOREDPROCESSPATHS_TAG = makerTag("storedProcessPaths");
	public static final QName KEYWORDS_TAG = makerTag("keywords");
	public static final QName PUBLISHMETADATA_TAG = makerTag("publishMetadata");
	public static final QName STRING_TAG = makerTag("string");

	/**
	 * Request, response and result elements of the three maker operations. RemoveWebService has a
	 * response element but no result element here.
	 */
	public static final QName MAKEWEBSERVICE_TAG = makerTag("MakeWebService");
	public static final QName MAKEWEBSERVICERESPONSE_TAG = makerTag("MakeWebServiceResponse");
	public static final QName MAKEWEBSERVICERESULT_TAG = makerTag("MakeWebServiceResult");
	public static final QName LISTWEBSERVICES_TAG = makerTag("ListWebServices");
	public static final QName LISTWEBSERVICESRESPONSE_TAG = makerTag("ListWebServicesResponse");
	public static final QName LISTWEBSERVICESRESULT_TAG = makerTag("ListWebServicesResult");
	public static final QName REMOVEWEBSERVICE_TAG = makerTag("RemoveWebService");
	public static final QName REMOVEWEBSERVICERESPONSE_TAG = makerTag("RemoveWebServiceResponse");

	/**
	 * The fault detail element, with a code attribute.
	 */
	public static final QName FAULT_TAG = new QName(WEBSERVICEMAKER_NS, "Fault", FAULT_NS_PREFIX);

	/**
	 * An exception nested in the fault detail, with a message attribute.
	 */
	public static final QName EXCEPTION_TAG = new QName(WEBSERVICEMAKER_NS, "Exception", FAULT_NS_PREFIX);

	/**
	 * The namespace of result packages and attachments.
	 */
	public static final String ATTACHMENTS_NS = "http://support.ralnoro.com/xml/namespace/biwebservices/attachments-9.2";

	/**
	 * Holds constants only and is never instantiated.
	 */
	private MakerConstants() {
	}

	/**
	 * Keeps namespace and prefix the same for every message element. FAULT_TAG and EXCEPTION_TAG
	 * share the namespace but use the "fault" prefix.
	 */
	private static QName makerTag(String localName) {
		return new QName(WEBSERVICEMAKER_NS, localName, WEBSERVICEMAKER_NS_PREFIX);
	}
}
