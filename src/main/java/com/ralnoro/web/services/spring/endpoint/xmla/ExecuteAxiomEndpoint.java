/*
 * Answers an XMLA Execute request carried as an Axiom payload with an ExecuteResponse element.
 * invokeInternal parses the properties and a StoredProcess command from the payload and rejects
 * any provider other than "SASSPS". It then authenticates and runs Execute with an ExecutionBag
 * that holds the session context. If the content type asks for XML and the result stream has bytes
 * available, the stream is parsed into the return element. Errors are converted as in Discover,
 * and nested finally blocks release the execution bag first and the security helper after it.
 */
package com.ralnoro.web.services.spring.endpoint.xmla;

import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.svcs.commons.webservice.impl.endpoint.AbstractAxiomEndpoint;
import com.ralnoro.web.services.Constants;
import com.ralnoro.web.services.ExecutionBag;
import com.ralnoro.web.services.PlatformServices;
import com.ralnoro.web.services.SecurityContextHelper;
import com.ralnoro.web.services.Util;
import com.ralnoro.web.services.WSBaseException;
import com.ralnoro.web.services.dao.ConfigDAO;
import com.ralnoro.web.services.xmla.CommandBag;
import com.ralnoro.web.services.xmla.Execute;
import com.ralnoro.web.services.xmla.PropertiesBag;
import com.ralnoro.web.services.xmla.XMLAConstants;
import com.ralnoro.web.services.xmla.XMLAException;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Properties;
import java.util.ResourceBundle;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.impl.builder.StAXBuilder;
import org.apache.axiom.om.impl.builder.StAXOMBuilder;
import org.apache.log4j.Logger;

public class ExecuteAxiomEndpoint extends AbstractAxiomEndpoint {

	/**
	 * Injected; supplies the "XMLA" configuration that is passed to authentication and to Execute.
	 */
	private ConfigDAO _configDAO;
	/**
	 * Injected; used for authentication and for the information service that Execute receives.
	 */
	private PlatformServices _platformServices;
	private static final Logger LOG = Logger.getLogger(ExecuteAxiomEndpoint.class);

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

	public ExecuteAxiomEndpoint() {
		super();
	}

	public OMElement invokeInternal(OMElement payloadElement) throws Exception {

		if (LOG.isDebugEnabled()){
			LOG.debug("Execute enter.");
		}

		// Get the configuration values
		Properties configProps = _configDAO.getMetadataConfig("XMLA");
		
		OMElement responseElement = null;
		SecurityContextHelper securityContextHelper = null;
		
		try{
			
			// Anonymous access stays allowed unless AnonymousExecution is present and does not
			// parse as true.
			boolean isAllowingAnonCnx = true;
			if (configProps.containsKey("AnonymousExecution")) {
				String strAnonExecution = configProps.getProperty("AnonymousExecution");
				if (!Boolean.parseBoolean(strAnonExecution)) {
					isAllowingAnonCnx = false;
				}
			}
			
			PropertiesBag propertiesBag = new PropertiesBag();

			// parse properties
			OMElement propertiesElement = payloadElement.getFirstChildWithName(XMLAConstants.PROPERTIES_TAG);
			if (propertiesElement != null) {
				OMElement propertyListElement = propertiesElement.getFirstElement();
				if (propertyListElement != null && "PropertyList".equals(propertyListElement.getLocalName())) {
					propertiesBag.parseProperties(propertyListElement);
				}
			}

			// An exact, case-sensitive match is required, and a null provider name is rejected as
			// a client fault.
			if (!"SASSPS".equals(propertiesBag.getProviderName())){
				XMLAException e = new XMLAException(MessageFormat.format(rb.getString("ExecuteEndpoint.provider.ex.fmt.txt"), "SASSPS"));
				e.setErrorCode(Constants.FAULT_ERROR_CODE_CLIENT_DATA);
				e.setClientFault(true);
				throw e;
			}

			CommandBag commandBag = new CommandBag();
			// parse command
			OMElement commandElement = payloadElement.getFirstChildWithName(XMLAConstants.COMMAND_TAG);
			// Without a Command element, or when its first child is not StoredProcess, the
			// CommandBag stays unparsed and is still handed to Execute.
			if (commandElement != null) {
				OMElement storedProcessElement = commandElement.getFirstElement();
				if (storedProcessElement != null && "StoredProcess".equals(storedProcessElement.getLocalName())) {
					commandBag.parseCommand(storedProcessElement);
				}
			}

			// Authenticate the client
			securityContextHelper = new SecurityContextHelper(configProps, _platformServices, 
					isAllowingAnonCnx, 
					propertiesBag.getUserName(), 
					propertiesBag.getPassword(), 
					propertiesBag.getDomain());
			SessionContextInterface localSessionContext = securityContextHelper.getLocalSessionContext();

			Execute execute = new Execute(commandBag, propertiesBag, configProps, _platformServices.getInformationService());

			// At debug level every configuration property is written to the log with its value.
			if (LOG.isDebugEnabled()){
				LOG.debug("Configuration properties:");
				LOG.debug(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
				Enumeration<?> propertyNames = configProps.propertyNames();
				while (propertyNames.hasMoreElements()){
					String name = (String)propertyNames.nextElement();
					LOG.debug(name + "=" + configProps.getProperty(name));
				}
				LOG.debug(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
			}

			OMFactory omFactory = payloadElement.getOMFactory();

			responseElement = omFactory.createOMElement(XMLAConstants.EXECUTERESPONSE_TAG);
			responseElement.declareNamespace("urn:schemas-microsoft-com:xml-analysis", "n");
			OMElement returnElement = omFactory.createOMElement(XMLAConstants.RETURN_TAG);
			responseElement.addChild(returnElement);

			// Carries the authenticated session into the execution; destroyAll in the inner
			// finally releases whatever it holds.
			ExecutionBag executionBag = new ExecutionBag();
			executionBag.setSessionContext(localSessionContext);
			
			InputStream resultStream = null;
			try {
				resultStream = execute.execute(executionBag);

				// available() only reports bytes readable without blocking, so a stream reporting
				// zero is skipped. Any other content type leaves the return element empty.
				if (((propertiesBag.getContentType() == XMLAConstants.CONTENT_DATA) ||
					(propertiesBag.getContentType() == XMLAConstants.CONTENT_SCHEMA) ||
					(propertiesBag.getContentType() == XMLAConstants.CONTENT_SCHEMADATA)) && 
					(resultStream != null) && (resultStream.available() > 0)){
					// XML results as output
	
					// Build an OMElement from the result stream
					StAXBuilder builder = new StAXOMBuilder(resultStream);
					OMElement resultElement = builder.getDocumentElement();
					// The builder now owns the stream, so it is not closed here
					resultStream = null;
					returnElement.addChild(resultElement);
				}
			} finally {
				// The stream is closed here only when it was not handed to the builder, and close
				// failures are ignored.
				if (resultStream != null) {
					try {
						resultStream.close();
					} catch (IOException e) {

					}
				}
				// Runs even when execution fails, and before the outer finally destroys the
				// security helper.
				executionBag.destroyAll();
			}
		} catch (Throwable t) {
			// WSBaseExceptions keep their error code and client flag; anything else is wrapped in
			// an XMLAException with the original as its cause.
			if (t instanceof WSBaseException){
				WSBaseException e = (WSBaseException)t;
				String faultString = MessageFormat.format(rb.getString("ExecuteEndpoint.faultstring.ex.fmt.txt"),Util.getErrorCodeString(e));
				e.setFaultString("The SAS XML for Analysis Provider encountered an error: " + faultString);
				throw e;
			}
			XMLAException e = new XMLAException(MessageFormat.format(rb.getString("ExecuteEndpoint.unchecked.ex.fmt.txt"),
					t.getClass().getName(), t.getMessage()), t);
			String faultString = MessageFormat.format(rb.getString("ExecuteEndpoint.faultstring.ex.fmt.txt"),Util.getErrorCodeString(e));
			e.setFaultString("The SAS XML for Analysis Provider encountered an error: " + faultString);
			throw e;
		}
		finally{
			// The helper is null when the failure came before authentication.
			if (securityContextHelper != null){
				securityContextHelper.destroy();
			}
		}

		if (LOG.isDebugEnabled()){
			LOG.debug("Execute exit.");
		}

		return responseElement;
	}

}
