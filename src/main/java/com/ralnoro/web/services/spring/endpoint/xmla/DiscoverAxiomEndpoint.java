/*
 * Answers an XMLA Discover request carried as an Axiom payload with a DiscoverResponse element.
 * invokeInternal reads the anonymous-execution switch from the "XMLA" metadata config and parses
 * the request type, properties and restrictions from the payload. It rejects any provider other
 * than "SASSPS" and then authenticates through SecurityContextHelper. A Discover built from the
 * parsed bags supplies the rowset namespace, an optional schema stream and a row data string,
 * which are placed under a return/root element according to the requested content type. Failures
 * leave as a WSBaseException with a prefixed fault string, and the security helper is destroyed in
 * a finally block whenever it was created.
 */
package com.ralnoro.web.services.spring.endpoint.xmla;

import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.svcs.commons.webservice.impl.endpoint.AbstractAxiomEndpoint;
import com.ralnoro.web.services.Constants;
import com.ralnoro.web.services.PlatformServices;
import com.ralnoro.web.services.SecurityContextHelper;
import com.ralnoro.web.services.Util;
import com.ralnoro.web.services.WSBaseException;
import com.ralnoro.web.services.dao.ConfigDAO;
import com.ralnoro.web.services.xmla.Discover;
import com.ralnoro.web.services.xmla.PropertiesBag;
import com.ralnoro.web.services.xmla.RestrictionsBag;
import com.ralnoro.web.services.xmla.XMLAConstants;
import com.ralnoro.web.services.xmla.XMLAException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.impl.builder.StAXBuilder;
import org.apache.axiom.om.impl.builder.StAXOMBuilder;
import org.apache.log4j.Logger;

public class DiscoverAxiomEndpoint extends AbstractAxiomEndpoint {

	/**
	 * Injected; read on each request to load the "XMLA" configuration properties.
	 */
	private ConfigDAO _configDAO;
	/**
	 * Injected; passed to authentication and supplies the information service used to fetch
	 * Discover data.
	 */
	private PlatformServices _platformServices;
	private static final Logger LOG = Logger.getLogger(DiscoverAxiomEndpoint.class);
	
	/**
	 * Message texts for faults, looked up under "DiscoverEndpoint.*" keys.
	 */
	private static final ResourceBundle rb = RB.getResources();

	
	public PlatformServices getPlatformServices() {
		return _platformServices;
	}

	public void setPlatformServices(PlatformServices platformServices) {
		this._platformServices = platformServices;
	}

	public void setConfigDAO(ConfigDAO configDAO) {
		this._configDAO = configDAO;
	}

	public DiscoverAxiomEndpoint() {
		super();
	}

	/**
	 * Steps run in a fixed order: parse, check the provider, authenticate, then build the
	 * response. A malformed request therefore fails before any authentication is attempted.
	 */
	public OMElement invokeInternal(OMElement payloadElement) throws Exception {

		if (LOG.isDebugEnabled()){
			LOG.debug("Discover enter.");
		}

    	// Get the configuration values
    	Properties configProps = _configDAO.getMetadataConfig("XMLA");
    	OMElement responseElement = null;
    	SecurityContextHelper securityContextHelper = null;

    	try{

    		// Anonymous connections default to allowed. Only a present AnonymousExecution value
    		// that does not parse as true turns them off, so "false", "no" or an empty value all
    		// disable them, while "TRUE" keeps them on.
    		boolean isAllowingAnonCnx = true;
    		if (configProps.containsKey("AnonymousExecution")) {
    			String strAnonExecution = configProps.getProperty("AnonymousExecution");
    			if (!Boolean.parseBoolean(strAnonExecution)) {
    				isAllowingAnonCnx = false;
    			}
    		}

    		String requestType = null;
    		PropertiesBag propertiesBag = new PropertiesBag();
    		RestrictionsBag restrictionsBag = new RestrictionsBag();

    		// parse request type
    		OMElement requestTypeElement = payloadElement.getFirstChildWithName(XMLAConstants.REQUESTTYPE_TAG);
    		if (requestTypeElement != null) {
    			requestType = requestTypeElement.getText();
    		}
    		// A missing RequestType element is a client fault. An element that is present but
    		// empty yields an empty string and passes this check.
    		if (requestType == null){
    			XMLAException e = new XMLAException(rb.getString("DiscoverEndpoint.missing.request.type.ex.txt"));
    			e.setErrorCode(Constants.FAULT_ERROR_CODE_CLIENT_DATA);
    			e.setClientFault(true);
    			throw e;
    		}

    		// parse properties
    		OMElement propertiesElement = payloadElement.getFirstChildWithName(XMLAConstants.PROPERTIES_TAG);
    		if (propertiesElement != null) {
    			OMElement propertyListElement = propertiesElement.getFirstElement();
    			// Only a first child element named PropertyList is parsed; otherwise the bag keeps
    			// whatever values it was created with.
    			if (propertyListElement != null && "PropertyList".equals(propertyListElement.getLocalName())) {
    				propertiesBag.parseProperties(propertyListElement);
    			}
    		}

    		// The comparison is exact and case-sensitive, and a null provider name fails it too.
    		if (!"SASSPS".equals(propertiesBag.getProviderName())){
    			XMLAException e = new XMLAException(MessageFormat.format(rb.getString("DiscoverEndpoint.provider.ex.fmt.txt"), "SASSPS"));
    			e.setErrorCode(Constants.FAULT_ERROR_CODE_CLIENT_DATA);
    			e.setClientFault(true);
    			throw e;
    		}

    		// parse restrictions
    		OMElement restrictionsElement = payloadElement.getFirstChildWithName(XMLAConstants.RESTRICTIONS_TAG);
    		if (restrictionsElement != null) {
    			OMElement restrictionListElement = restrictionsElement.getFirstElement();
    			if (restrictionListElement != null 
    					&& "RestrictionList".equals(restrictionListElement.getLocalName())) {
    				restrictionsBag.parseRestrictions(restrictionListElement);
    			}
    		}

    		// Authenticate the client
			securityContextHelper = new SecurityContextHelper(configProps, _platformServices, 
					isAllowingAnonCnx, 
					propertiesBag.getUserName(), 
					propertiesBag.getPassword(), 
					propertiesBag.getDomain());
			// This session context is what getData later runs under.
			SessionContextInterface localSessionContext = securityContextHelper.getLocalSessionContext();

			Discover discover = new Discover(requestType, restrictionsBag, propertiesBag);
			
    		OMFactory omFactory = payloadElement.getOMFactory();

    		responseElement = omFactory.createOMElement(XMLAConstants.DISCOVERRESPONSE_TAG);
    		responseElement.declareNamespace("urn:schemas-microsoft-com:xml-analysis", "n");
    		OMElement returnElement = omFactory.createOMElement(XMLAConstants.RETURN_TAG);
    		responseElement.addChild(returnElement);
    		String rowsetNS = discover.getSchemaNS();
    		// Schema and row elements both become children of this root, which sits in the rowset
    		// namespace with prefix "r".
    		QName qName = new QName(rowsetNS, "root", "r");
    		OMElement rootElement = omFactory.createOMElement(qName);
    		rootElement.declareNamespace(rowsetNS, "r");
    		returnElement.addChild(rootElement);

    		// The schema is added for SCHEMA or SCHEMADATA, and rows for DATA or SCHEMADATA, so
    		// SCHEMADATA yields the schema first and the rows after it.
    		if ((propertiesBag.getContentType() == XMLAConstants.CONTENT_SCHEMA) || (propertiesBag.getContentType() == XMLAConstants.CONTENT_SCHEMADATA)){
    			InputStream schemaStream = discover.getSchema();
    			StAXBuilder builder = new StAXOMBuilder(schemaStream);
    			OMElement schemaElement = builder.getDocumentElement();
    			rootElement.addChild(schemaElement);
    		}

    		// getData is called for every content type, but its result is used only by the data
    		// branch below.
    		String data = discover.getData(localSessionContext, _platformServices.getInformationService());
        
    		// An empty data string adds no rows, leaving the root with at most the schema.
    		if (((propertiesBag.getContentType() == XMLAConstants.CONTENT_DATA) || (propertiesBag.getContentType() == XMLAConstants.CONTENT_SCHEMADATA)) && (data.length() > 0)) {
    			// Wrap the row data in a single element so it can be parsed as one document
    			StringBuffer sb = new StringBuffer("<Data>");
    			sb.append(data);
    			sb.append("</Data>");
    			XMLStreamReader xmlReader = XMLInputFactory.newInstance().createXMLStreamReader(
    					new ByteArrayInputStream(sb.toString().getBytes("UTF-8")));
    			// Building with the request's factory keeps the parsed nodes compatible with the
    			// response tree they are moved into.
    			StAXBuilder builder = new StAXOMBuilder(omFactory, xmlReader);
    			OMElement dataElement = builder.getDocumentElement();

    			Iterator<?> childIter = dataElement.getChildElements();
    			while(childIter.hasNext()){
    				OMElement childElement = (OMElement)childIter.next();
    				// Each child is detached through the iterator before being re-parented, so
    				// only the rows are moved and the Data wrapper never appears in the response.
    				childIter.remove();
    				rootElement.addChild(childElement);
    			}
    		}

    	}catch (Throwable t) {
    		// A WSBaseException keeps its own error code and client-fault flag; only its fault
    		// string is set before it is rethrown.
    		if (t instanceof WSBaseException){
    			WSBaseException e = (WSBaseException)t;
    			String faultString = MessageFormat.format(rb.getString("DiscoverEndpoint.faultstring.ex.fmt.txt"),Util.getErrorCodeString(e));
    			e.setFaultString("The SAS XML for Analysis Provider encountered an error: " + faultString);
    			throw e;
    		}
    		// Any other throwable is wrapped with its class name and message, and the original is
    		// kept as the cause.
    		XMLAException e = new XMLAException(MessageFormat.format(rb.getString("DiscoverEndpoint.unchecked.ex.fmt.txt"),
    				t.getClass().getName(), t.getMessage()), t);
    		String faultString = MessageFormat.format(rb.getString("DiscoverEndpoint.faultstring.ex.fmt.txt"),Util.getErrorCodeString(e));
    		e.setFaultString("The SAS XML for Analysis Provider encountered an error: " + faultString);
    		throw e;
    	}
		finally{
			// The helper is still null when the failure happened before authentication, so there
			// is nothing to destroy.
			if (securityContextHelper != null){
				securityContextHelper.destroy();
			}
		}
		
		if (LOG.isDebugEnabled()){
    		LOG.debug("Discover exit.");
    	}

    	return responseElement;
    }

}
