package com.ralnoro.web.services;

/**
 * Constants class consists of various constants related to the service.
 */
public class Constants {
	
	
	/**
	 * The prefix used for SOAP envelope namespace.
	 */
	public static final String SOAP_ENV_NS_PREFIX = "soapenv";

	/**
	 * The prefix used for SOAP Fault namespace.
	 */
	public static final String SOAP_FAULT_NS_PREFIX = "fault";
	
	/**
	 * The SOAP 1.1 Fault Code namespace.
	 */
	public static final String SOAP11_FAULT_CODE_NS = "http://schemas.xmlsoap.org/soap/envelope/";
	
	/**
	 * The SOAP 1.2 Fault Code namespace.
	 */
	public static final String SOAP12_FAULT_CODE_NS = "http://www.w3.org/2003/05/soap-envelope";
	
	/**
	 * The SOAP 1.1 Fault Code for client errors.
	 */
	public static final String SOAP11_FAULT_CODE_CLIENT = "Client";
	
	/**
	 * The SOAP 1.1 Fault Code for server errors.
	 */
	public static final String SOAP11_FAULT_CODE_SERVER = "Server";
	
	/**
	 * The SOAP 1.2 Fault Code for client errors.
	 */
	public static final String SOAP12_FAULT_CODE_SENDER = "Sender";
	
	/**
	 * The SOAP 1.2 Fault Code for server errors.
	 */
	public static final String SOAP12_FAULT_CODE_RECEIVER = "Receiver";

	/**
	 * The fault error code for authentication errors.
	 */
	public static final int FAULT_ERROR_CODE_CLIENT_AUTHENTICATION = 1000;
	
	/**
	 * The fault error code for client data errors.
	 */
	public static final int FAULT_ERROR_CODE_CLIENT_DATA = 2000;
	
	/**
	 * The fault error code for server execution errors.
	 */
	public static final int FAULT_ERROR_CODE_SERVER_EXECUTION = 3000;
	
	/**
	 * The fault error code for server configuration errors.
	 */
	public static final int FAULT_ERROR_CODE_SERVER_GENERAL_CONFIG = 4000;
	
	/**
	 * The fault error code for interruption of server execution.
	 */
	public static final int FAULT_ERROR_CODE_SERVER_EXECUTION_INTERRUPTED = 5000;

	/**
	 * The fault error string for authentication errors.
	 */
	public static final String FAULT_ERROR_CODE_STRING_CLIENT_AUTHENTICATION = "Client Authentication";
	
	/**
	 * The fault error string for client data errors.
	 */
	public static final String FAULT_ERROR_CODE_STRING_CLIENT_DATA = "Client";
	
	/**
	 * The fault error string for server execution errors.
	 */
	public static final String FAULT_ERROR_CODE_STRING_SERVER_EXECUTION = "Server Execution";
	
	/**
	 * The fault error string for other server configuration errors.
	 */
	public static final String FAULT_ERROR_CODE_STRING_SERVER_GENERAL_CONFIG = "Server";
	
	/**
	 * The fault error string for interruption of server execution.
	 */
	public static final String FAULT_ERROR_CODE_STRING_SERVER_EXECUTION_INTERRUPTED = "Server Execution Interrupted";

	/**
	 * The name of the environment property which provides the anonymous user id.
	 */ 
	public static final String PROPERTY_NAME_HOST_ANONYMOUS_USER = "web.anonymous.userid";
	
	/**
	 * The name of the environment property which provides the anonymous user password.
	 */ 
	public static final String PROPERTY_NAME_HOST_ANONYMOUS_PASSWORD = "web.anonymous.password";

	/**
	 * The name of the web-inf property file property which configures the Auth Mechanism for the service.
	 */
	public static final String PROPERTY_NAME_AUTH_MECHANISM = "AuthMechanism";
	
	/**
	 * The value signifying that host authentication is to be used by the service.
	 */
	public static final String AUTH_MECHANISM_HOST = "host";
	
	/**
	 * The value signifying that trusted authentication is to be used by the service.
	 */
	public static final String AUTH_MECHANISM_TRUSTED = "trusted";
	
	/**
	 * The name of the web-inf property file property which provides a comma separated list of acceptable SYSCC values for the service.
	 */
	public static final String PROPERTY_NAME_ACCEPTABLE_SYSCC = "AcceptSysccList";
	
	/**
	 * The name of the web-inf property file property which turns on/off dynamic prompt support for the service.
	 */
	public static final String PROPERTY_NAME_DYNAMIC_PROMPTS_SUPPORT = "DynamicPromptsSupport"; 

	/**
	 * The name of the web-inf property file property which dictates the maximum time for STP execution.
	 */ 
	public static final String PROPERTY_NAME_STP_TIMEOUT = "MaxSTPExecTime";
	
	/**
	 * The name of the web-inf property file property which dictates the JAAS configuration name for trusted authentication mechanism.
	 */
	public static final String PROPERTY_NAME_JAAS_NAME = "JAASLoginConfigName";

	/**
	 * The name of the web-inf property file property which dictates whether to run stored processes anonymously.
	 */ 
	public static final String PROPERTY_NAME_ANON_EXECUTION = "AnonymousExecution";

	/**
	 * The name represents the _WEBOUT stream.
	 */
	public static final String WEBOUT_STREAM_NAME = "_WEBOUT";

	/**
	 * The name represents a XMLA service.
	 */
	public static final String XMLA_KEYWORD = "XMLA Web Service";
	
	/**
	 * The name of the SYSCC stream.
	 */
	public static final String SYSCC = "SYSCC";
	
	/**
	 * The name of the SYSMSG stream.
	 */
	public static final String SYSMSG = "SYSMSG";
	
	/**
	 * The namespace prefix used for results.
	 */
	public static final String RESULT_NS_PREFIX = "n";
	
	/**
	 * The name of the HTTP basic header indicating the MIME type for the payload
	 */
	public static final String CONTENT_TYPE_HEADER = "Content-type";

	/**
	 * Default character encoding
	 */
	public static final String DEFAULT_UTF8_CHAR_ENCODING = "UTF-8";

	/**
	 * Default XML declaration
	 */
	public static final String XML_DECL_UTF8 = "<?xml version=\"1.0\" encoding=\"" + Constants.DEFAULT_UTF8_CHAR_ENCODING + "\"?>";
	
	/**
	 * The name of the element containing security related information.
	 */
	public static final String SECURITY_ELEMENT = "Security";
	
	/**
	 * The namespace of the element containing security related information.
	 */
	public static final String SECURITY_ELEMENT_NS = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
	
	/**
	 * The username token tag.
	 */
	public static final String USERNAMETOKEN_PROFILE_USERNAMETOKEN_ELEMENT = "UsernameToken";
	
	/**
	 * The username tag.
	 */
	public static final String USERNAMETOKEN_PROFILE_USERNAME_ELEMENT = "Username";
	
	/**
	 * the password tag.
	 */
	public static final String USERNAMETOKEN_PROFILE_PASSWORD_ELEMENT = "Password";
	
	/**
	 * The UTC timezone.
	 */
	public static final String UTC_TIMEZONE = "UTC";
	
	/**
	 * The timestamp patterns.
	 */
	public static final String TIMESTAMP_PATTERNS[] = {"yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ss'Z'"};
	
	/**
	 * The WIP Application Name used during SAS WIP session lock creation.
	 */
	public static final String WIP_APPLICATION_NAME = "BI Web Services for Java 9.3";
	
	/**
	 * Spring bean name for the WIP authentication service.
	 */
	public static final String BEAN_WIP_AUTH_SERVICE = "authenticationService";

	/**
	 * Spring bean name for the WIP configuration service.
	 */
	public static final String BEAN_WIP_CONFIG_SERVICE = "configService";

	/**
	 * Spring bean name for the WIP service registry.
	 */	
	public static final String BEAN_WIP_REGISTRY_SERVICE = "serviceRegistry";
	
	/**
	 * Spring bean name for the WIP service registration service.
	 */
	public static final String BEAN_WIP_REGISTRATION_SERVICE = "serviceRegistration";
	
	/**
	 * Spring bean name for the config management bean.
	 */
	public static final String BEAN_CONFIG_MANAGEMENT = "configMBean";
	
	/**
	 * Spring bean name for the WIP service context converter.
	 */
	public static final String BEAN_CONTEXT_CONVERTER = "remoteToLocalContextConverter";
	
	/**
	 * Spring bean name for the SAS JAAS Subject provider
	 */
	public static final String BEAN_JAAS_SUBJECT_PROVIDER = "jaasSubjectProvider";
	
	/**
	 * The _encoding prompt, assigned by the client in some cases as a hidden input element
	 */
	public static final String HIDDEN_PROMPT_NAME_ENCODING = "_encoding";
	
	/**
	 * The value for the _encoding prompt - we always return UTF-8 for string prompts
	 */
	public static final String HIDDEN_PROMPT_VALUE_ENCODING = DEFAULT_UTF8_CHAR_ENCODING;
	
	/**
	 * Content ID for the attachment in a SOAP message.
	 */
	public static final String ATTACHMENT_ID = "#attachment000";
	
	/**
	 * The content ID prefix for the attachment in a SOAP message.
	 */
	public static final String ATTACHMENT_CID =  "cid:"; 
	
	/**
	 * The context for the service.
	 */
	public static final String SERVICES_CONTEXT = "/services/";

	/**
	 * The name of the reload parameter.
	 */
	public static final String RELOAD_PARAM = "reload";
}
