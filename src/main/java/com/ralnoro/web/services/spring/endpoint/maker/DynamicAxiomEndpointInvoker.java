/*
 * Runs one SOAP operation for a stored process. It turns an Axiom request payload into
 * stored-process inputs, executes them through the injected executor, and builds the Axiom
 * response element. invokeWithServiceName drives the whole call: it reads configuration, resolves
 * the service and its metadata, parses parameters, streams and tables from the payload
 * (parameterValueForType converts each parameter by type), executes, then writes output
 * parameters, package entries (processResultPackage, which recurses), streams and tables into the
 * response. A dotnetMode flag, taken from the query string or from the registry keywords, changes
 * element names and nesting in both parsing and response building. Outbound attachments are
 * MTOM-optimized text or SWA parts numbered by a counter passed through every call that adds one,
 * and optional schema validation uses the WSDL from getServiceWsdl.
 */
package com.ralnoro.web.services.spring.endpoint.maker;

import com.ralnoro.MissingValues;
import com.ralnoro.prompts.DataProviderInterface;
import com.ralnoro.prompts.util.remote.PromptRemoteUtil;
import com.ralnoro.prompts.valueprovider.dynamic.DataProvider;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.publish.BinaryFileEntryInterface;
import com.ralnoro.services.publish.DatasetEntryInterface;
import com.ralnoro.services.publish.EntryInterface;
import com.ralnoro.services.publish.HTMLEntryInterface;
import com.ralnoro.services.publish.HTMLFileInterface;
import com.ralnoro.services.publish.LibraryMemberEntryInterface;
import com.ralnoro.services.publish.ReferenceEntryInterface;
import com.ralnoro.services.publish.RemoteResultSetInterface;
import com.ralnoro.services.publish.ResultPackageInterface;
import com.ralnoro.services.publish.TextFileEntryInterface;
import com.ralnoro.services.publish.ViewerEntryInterface;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.storedprocess.metadata.DataTable;
import com.ralnoro.services.storedprocess.metadata.OutputParameter;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.services.util.AttributeMapInterface;
import com.ralnoro.storage.exception.ServerConnectionException;
import com.ralnoro.svcs.commons.webservice.impl.endpoint.MessageContextHolder;
import com.ralnoro.svcs.registry.client.RegisteredService;
import com.ralnoro.svcs.registry.client.SoapRegistryInterface;
import com.ralnoro.web.services.Constants;
import com.ralnoro.web.services.DataTargetInterface;
import com.ralnoro.web.services.OutputStreamer;
import com.ralnoro.web.services.OutputStreamerInterface;
import com.ralnoro.web.services.PlatformServices;
import com.ralnoro.web.services.SecurityContextHelper;
import com.ralnoro.web.services.Util;
import com.ralnoro.web.services.WSException;
import com.ralnoro.web.services.dao.ConfigDAO;
import com.ralnoro.web.services.maker.ComplexStoredProcessInput;
import com.ralnoro.web.services.maker.ComplexStoredProcessResults;
import com.ralnoro.web.services.maker.DataSource;
import com.ralnoro.web.services.maker.ExecuteSPInterface;
import com.ralnoro.web.services.maker.Helper;
import com.ralnoro.web.services.maker.ParameterMetadata;
import com.ralnoro.web.services.maker.ParameterValue;
import com.ralnoro.web.services.maker.SPMetadata;
import com.ralnoro.web.services.maker.SourceTable;
import com.ralnoro.web.services.maker.StreamMetadata;
import com.ralnoro.web.services.maker.TargetTable;
import com.ralnoro.web.services.spring.RequestInformation;
import com.ralnoro.web.services.spring.Utilities;
import com.ralnoro.web.services.spring.WsdlGenerator;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.rmi.RemoteException;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.activation.DataHandler;
import javax.servlet.http.HttpServletRequest;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.apache.axiom.om.OMAttribute;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;
import org.apache.axiom.om.OMNode;
import org.apache.axiom.om.OMOutputFormat;
import org.apache.axiom.om.OMText;
import org.apache.axiom.om.impl.builder.StAXBuilder;
import org.apache.axiom.om.impl.builder.StAXOMBuilder;
import org.apache.log4j.Logger;
import org.springframework.util.StringUtils;
import org.springframework.web.util.HtmlUtils;
import org.springframework.ws.context.MessageContext;
import org.springframework.ws.soap.axiom.AxiomSoapMessage;
import org.springframework.ws.transport.WebServiceConnection;
import org.springframework.ws.transport.context.TransportContext;
import org.springframework.ws.transport.context.TransportContextHolder;
import org.springframework.ws.transport.http.HttpServletConnection;
import org.springframework.ws.wsdl.WsdlDefinition;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Holds only injected collaborators plus a static logger and message bundle; all per-request data
 * lives in locals of invokeWithServiceName. Every request touches the config DAO, platform
 * services and executor, registered names also touch the SOAP registry, and the WSDL generator is
 * reached only when schema validation is configured, so those setters must run before the first
 * call.
 */
public class DynamicAxiomEndpointInvoker implements DynamicAxiomEndpointInvokerInterface
{

	/**
	 * Consulted only for service names without a slash, to get the registered service's namespace,
	 * keywords and stored-process metadata.
	 */
	private SoapRegistryInterface _soapRegistry;
	/**
	 * Passed to every SecurityContextHelper; for registered services it also supplies the
	 * information service used to look up stored-process metadata.
	 */
	private PlatformServices _platformServices;
	/**
	 * Supplies the default metadata configuration and, for registered service names, a per-service
	 * configuration that replaces the default for the rest of the call.
	 */
	private ConfigDAO _configDAO;
	/**
	 * Runs the stored process once the input object is fully assembled; the results it returns
	 * drive all response building and the cleanup in the finally block.
	 */
	private ExecuteSPInterface _executor;
	/**
	 * Used only by getServiceWsdl, which is reached only when request or response schema
	 * validation is switched on.
	 */
	private WsdlGenerator _wsdlGenerator;
	static private final Logger LOG = Logger.getLogger(DynamicAxiomEndpointInvoker.class);
	
    /**
     * Loaded once at class load; every fault and validation message key is looked up here, and
     * keys containing "fmt" are used as MessageFormat patterns filled with a parameter name,
     * stream name or parser message.
     */
    static private ResourceBundle rb = RB.getResources();

	/**
	 * Setter injection for the collaborators above; nothing checks for null, so a missing one
	 * surfaces as a wrapped unchecked fault on the first request that reaches it.
	 */
	public void setPlatformServices(PlatformServices platformServices)
	{
		_platformServices = platformServices;
	}

	public void setSoapRegistry(SoapRegistryInterface soapRegistry)
	{
		_soapRegistry = soapRegistry;
	}
	
	public void setConfigDAO(ConfigDAO configDAO)
	{
		_configDAO = configDAO;
	}
	
	public void setExecutor(ExecuteSPInterface executor)
	{
		_executor = executor;
	}
	
	public void setWsdlGenerator(WsdlGenerator wsdlGenerator)
	{
		_wsdlGenerator = wsdlGenerator;
	}

	/**
	 * Decides where a dotnet-mode response puts its result: NONE writes everything straight into
	 * the Response element, WEBOUT wraps the _WEBOUT stream in a Result element, and
	 * OUTPUT_PARAMETER places the single output value as the text of the Result element.
	 */
	private enum DOTNET_RESULT_STYLE
	{
		NONE, WEBOUT, OUTPUT_PARAMETER
	};

	/**
	 * Package-capable processes always get NONE. Otherwise the stream test runs first, so a
	 * stream-capable process with one output parameter gets WEBOUT. A process that is not
	 * stream-capable gets OUTPUT_PARAMETER with exactly one output parameter, and NONE with zero
	 * or two or more.
	 */
	private static DOTNET_RESULT_STYLE computeResultStyle(SPMetadata spMetadata)
	{
		if (spMetadata.isStreamCapable() && !spMetadata.isPackageCapable())
			return DOTNET_RESULT_STYLE.WEBOUT;
		else if (spMetadata.getOutputParameters().size() == 1 && !spMetadata.isPackageCapable())
			return DOTNET_RESULT_STYLE.OUTPUT_PARAMETER;
		else
			return DOTNET_RESULT_STYLE.NONE;
	}

	/**
	 * Builds and returns the response element for one request, or throws a WSException with a
	 * fault string; every other Throwable is wrapped. The passed outputFormat is mutated: charset,
	 * SOAP 1.1, MTOM threshold or SWA mode, and the optimize flag when an MTOM attachment is
	 * written. Security context and execution resources are released in finally, whatever the
	 * outcome.
	 */
	public OMElement invokeWithServiceName(OMElement payloadElement, String serviceName, String charsetEncoding, OMOutputFormat outputFormat) throws WSException
	{
		if (LOG.isDebugEnabled()) {
			LOG.debug("Dynamic enter.");
		}

		// Default configuration; it is replaced by the per-service configuration for registered
		// names and kept for slash-containing names.
		Properties configProps = _configDAO.getMetadataConfig();
		
		// Without a message context both messages stay null: inbound SWA streams are then built
		// with a null request message, and outbound attachments fall back to MTOM text because
		// every SWA branch also requires a response message.
		MessageContext messageContext = MessageContextHolder.getMessageContext();
		AxiomSoapMessage requestMessage = null;
		AxiomSoapMessage responseMessage = null;
		if (messageContext != null)
		{
			requestMessage = (AxiomSoapMessage) messageContext.getRequest();
			responseMessage = (AxiomSoapMessage) messageContext.getResponse();
		}

		//It's possible that there is a dotnetMode query parameter present in the HTTP request. Extract
		//it so we can use it later if needed.
		Boolean dotnetQueryParm = null;
		// The dotnetMode query parameter is read only over an HTTP servlet connection.
		// Boolean.parseBoolean yields true only for "true" in any case, so "yes" becomes an
		// explicit false. An absent parameter leaves null, which lets the registry keywords decide
		// later.
		TransportContext transportContext = TransportContextHolder.getTransportContext();
        if (transportContext != null)
        {
			WebServiceConnection webServiceConnection = transportContext.getConnection();
			if (webServiceConnection != null && webServiceConnection instanceof HttpServletConnection)
			{
				HttpServletRequest request = ((HttpServletConnection) webServiceConnection).getHttpServletRequest();
				if (request != null)
				{
					String parm = request.getParameter("dotnetMode");
					if (parm != null)
					{
						try
						{
							dotnetQueryParm = Boolean.parseBoolean(parm);
						}
						catch (Throwable t)
						{
						}
					}
				}
			}
        }
		
		// Stays null until the stored process has run; it is the value returned on success.
		OMElement responseElement = null;

		// Declared outside the try so the finally block can release the security context and
		// execution bag even when parsing or execution fails partway.
		SecurityContextHelper securityContextHelper = null;
		ComplexStoredProcessResults results = null;
		try
		{
			String serviceNamespace = null;
			
			QName payloadQName = payloadElement.getQName();
			String payloadNamespace = payloadQName.getNamespaceURI();
			String payloadName = payloadQName.getLocalPart();
			
			// A name containing a slash bypasses the SOAP registry: its metadata comes straight
			// from Helper.getMetadataForStp, the payload's own namespace becomes the service
			// namespace, and the default configuration is kept.
			boolean isRegisteredService = true;
			if (serviceName.contains("/"))
			{
				isRegisteredService = false;
			}
			else
			{
				configProps = _configDAO.getMetadataConfig(serviceName);
			}
			// Dumps the effective configuration, after any per-service replacement, so the logged
			// values are the ones the rest of the call uses.
			if (LOG.isDebugEnabled())
			{
				LOG.debug("Configuration properties:");
				LOG.debug(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
				Enumeration<?> propertyNames = configProps.propertyNames();
				while (propertyNames.hasMoreElements())
				{
					String name = (String) propertyNames.nextElement();
					LOG.debug(name + "=" + configProps.getProperty(name));
				}
				LOG.debug(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
			}

			// Only "swa" in any case turns MTOM off; a missing or other value keeps it on. This
			// one flag decides how inbound attachment text is read and how outbound attachments
			// are written.
			boolean isMTOMEnabled = true;
			if (configProps.getProperty("AttachmentConformance", "mtom").equalsIgnoreCase("swa"))
				isMTOMEnabled = false;
			
			// Parsed with Boolean.parseBoolean, so any present value other than "true" in any
			// case, including an empty string, forbids anonymous connections.
			boolean isAllowingAnonCnx = true;
			//If there is no anonymous flag, assume true.
			if(configProps.containsKey("AnonymousExecution")) {
				String strAnonExecution = configProps.getProperty("AnonymousExecution");
				if(!Boolean.parseBoolean(strAnonExecution))
					isAllowingAnonCnx = false;
			}
				  
			// Created before any lookup because both the registry call and metadata retrieval need
			// its session and remote security contexts; the finally block destroys it.
			securityContextHelper = new SecurityContextHelper(configProps, _platformServices, isAllowingAnonCnx);
			SessionContextInterface localSessionContext = securityContextHelper.getLocalSessionContext();

			SPMetadata spMetadata = null;
			
			// Defaults to false; for registered services it may still be switched on by the
			// keyword check below.
			boolean dotnetMode = (dotnetQueryParm != null ? dotnetQueryParm : false);
			
			if (isRegisteredService)
			{
				// A null registered service leaves spMetadata null, which is reported as a
				// client-data fault just below.
				RegisteredService rs = _soapRegistry.getSoapService(securityContextHelper.getRemoteSecurityContext(), serviceName);
				if (rs != null)
				{
					serviceNamespace = rs.getProperty("Namespace");

					// The payload element must be in the namespace recorded for the registered
					// service; any other namespace is rejected as a client fault before metadata
					// is fetched.
					if (!payloadNamespace.equals(serviceNamespace)) {
						WSException e = new WSException(rb.getString("DynamicEndpoint.wrong.namespace.ex.txt"));
						e.setClientFault(true);
						e.setErrorCode(Constants.FAULT_ERROR_CODE_CLIENT_DATA);
						throw e;
					}
					
				    // A registered service without the BIWS4J keyword switches dotnetMode on, but
				    // only when the request carried no dotnetMode parameter; an explicit
				    // dotnetMode=false therefore still wins.
				    if (!rs.getKeywords().contains("BIWS4J") && dotnetQueryParm == null)
				        dotnetMode = true;

					spMetadata = Helper.getMetadataForStp(_platformServices.getInformationService(), localSessionContext, rs, payloadName, dotnetMode);
				}
			}
			else
			{
				serviceNamespace = payloadNamespace;
				spMetadata = Helper.getMetadataForStp(localSessionContext, serviceName);
			}

			// Covers both an unknown registered name and a failed direct lookup, and reports
			// either as a client-data fault.
			if (spMetadata == null) {
				WSException e = new WSException(rb.getString("DynamicEndpoint.stp.lookup.failed.ex.txt"));
				e.setClientFault(true);
				e.setErrorCode(Constants.FAULT_ERROR_CODE_CLIENT_DATA);
				throw e;
			}
			
			WsdlDefinition serviceWsdl = null;
			
			// The WSDL fetched here is kept in serviceWsdl so response validation later reuses it
			// instead of generating it twice; a null WSDL, as on a non-HTTP transport, silently
			// skips validation.
			if (configProps.containsKey("ValidateRequestWithSchema")) {
				String strValidateRequest = configProps.getProperty("ValidateRequestWithSchema");
				if (Boolean.parseBoolean(strValidateRequest))
				{
					serviceWsdl = getServiceWsdl();
					if (serviceWsdl != null) {
						validateInstanceDataWithSchema(serviceWsdl, serviceNamespace, payloadElement, true);
					}
				}
			}
			
			ComplexStoredProcessInput storedProcess = new ComplexStoredProcessInput();

			// handle the inputs
	        OMAttribute attr = null;
	        
			// Keyed by prompt name; only parameters present in the payload get an entry, so absent
			// ones are simply missing from the map the executor receives.
			Map<String, ParameterValue> inputParameters = new HashMap<String, ParameterValue>(spMetadata.getInputParameters().size());
			storedProcess.setInputParameters(inputParameters);
			
			OMElement parametersElement = null;
			// In standard mode parameters sit under a "parameters" wrapper and none are read if it
			// is absent; in dotnet mode they are direct children of the payload element.
			Iterator<?> parametersIterator = payloadElement.getChildrenWithName(new QName(serviceNamespace, "parameters"));
			if (dotnetMode) {
				parametersElement = payloadElement;
			}
			else if (parametersIterator.hasNext())
			{
				parametersElement = (OMElement) parametersIterator.next();
			}
			
			if (parametersElement != null) {

				for (ParameterMetadata inputParameter : spMetadata.getInputParameters())
				{
					String parameterName = inputParameter.getPromptDefinition().getPromptName();
					// Only the first child with the prompt's name is used; later duplicates are
					// ignored.
					Iterator<?> parameterIter = parametersElement.getChildrenWithName(new QName(serviceNamespace, parameterName));
					if (parameterIter.hasNext())
					{
						OMElement parameterElement = (OMElement) parameterIter.next();

						ParameterValue value = new ParameterValue();
						value.setParameterMetadata(inputParameter);

						// An xsi:nil of "true" in any case marks the value missing with
						// MissingValues.Dot; any other value leaves it unset.
						attr = parameterElement.getAttribute(new QName("http://www.w3.org/2001/XMLSchema-instance", "nil"));
						if (attr != null)
						{
							boolean isMissing = Boolean.valueOf(attr.getAttributeValue());
							if (isMissing)
							{
								value.setMissingValue(MissingValues.Dot);
							}
						}

						// Read after xsi:nil, so a valid "missing" attribute replaces the
						// nil-derived value; a value that Helper.getMissingValueObject does not
						// recognize is a client-data fault.
						attr = parameterElement.getAttribute(new QName("missing"));
						
						if (attr != null)
						{
							String missingValue = attr.getAttributeValue();
							MissingValues missingValueObject = Helper.getMissingValueObject(missingValue);
							if (missingValueObject != null)
							{
								value.setMissingValue(missingValueObject);
							}
							else
							{
								WSException wse = new WSException(MessageFormat.format(rb.getString("DynamicEndpoint.parameter.invalid.missingType.ex.fmt.txt"), parameterName));
								wse.setErrorCode(Constants.FAULT_ERROR_CODE_CLIENT_DATA);
								wse.setClientFault(true);
								throw wse;
							}
						}

						// Typed parsing runs only when no missing value was set. A missing-marked
						// element must be empty: <p xsi:nil="true">5</p> or one with a child
						// element is rejected as a client fault.
						if (value.getMissingValue() == null)
						{
							value.setValue(parameterValueForType(parameterName, parameterElement, inputParameter, securityContextHelper.getLocalSessionContext().getUserContext(), dotnetMode));
						}
						else
						{
							String text = parameterElement.getText();
							if (parameterElement.getFirstElement() != null || (text != null && text.length() > 0))
							{
								WSException wse = new WSException(MessageFormat.format(rb.getString("DynamicEndpoint.parameter.invalid.nil.ex.fmt.txt"), parameterName));
								wse.setErrorCode(Constants.FAULT_ERROR_CODE_CLIENT_DATA);
								wse.setClientFault(true);
								throw wse;
							}
						}

						inputParameters.put(parameterName, value);
					}
				}
			}

			// Sized from the metadata's input streams but filled only for streams actually found
			// in the payload.
			Map<String, OutputStreamerInterface> dataSources = new HashMap<String, OutputStreamerInterface>(spMetadata.getInputStreams().size());
			storedProcess.setDataSources(dataSources);

			// handle the inputstreams
			if (spMetadata.getInputStreams().size() > 0)
			{
				Iterator<?> iter = null;
				
				OMElement streamsElement = null;
				// As with parameters, standard mode needs a "streams" wrapper element, while
				// dotnet mode reads the streams straight from the payload element.
				if (dotnetMode) {
					streamsElement = payloadElement;
				}
				else
				{
					iter = payloadElement.getChildrenWithName(new QName(serviceNamespace, "streams"));
					if (iter.hasNext())
						streamsElement = (OMElement) iter.next();
				}

				if (streamsElement != null)
				{
					for (StreamMetadata stream : spMetadata.getInputStreams())
					{
						//ATTACHMENTS
						String streamNamespace = serviceNamespace;
						// In dotnet mode, streams of type 0 are looked up in the attachments
						// namespace; every other case uses the service namespace.
						if (dotnetMode && stream.getType() == 0)
							streamNamespace = "http://support.ralnoro.com/xml/namespace/biwebservices/attachments-9.2";
						
						String streamName = stream.getName();
						
						iter = streamsElement.getChildrenWithName(new QName(streamNamespace, streamName));
						if (iter.hasNext())
						{
							OMElement streamElement = (OMElement) iter.next();

							OutputStreamerInterface outputStreamer = null;
							
							OMElement valueElement = null;
							// In dotnet mode a type 1 stream element carries its content itself;
							// otherwise the content must be in a "Value" child.
							if (dotnetMode && stream.getType() == 1) {
								valueElement = streamElement;
							}
							else
							{
								iter = streamElement.getChildrenWithName(new QName(streamNamespace, "Value"));
								if (iter.hasNext())
									valueElement = (OMElement) iter.next();
							}

							// Attachment streams take their content from a text node; other
							// streams hand the whole Value element to the streamer.
							if (valueElement != null)
							{
								// An string (base64BInary) value in streamElement
								if (stream.isAttachment())
								{
									OMNode node = valueElement.getFirstOMChild();
									// An attachment stream must start with a text node, which
									// holds either the inline or MTOM content or the SWA
									// reference; an empty Value element has none.
									if (node == null || node.getType() != OMNode.TEXT_NODE)
									{
										WSException wse = new WSException(MessageFormat.format(rb.getString("DynamicEndpoint.stream.no.attachment.ex.fmt.txt"), streamName));
										wse.setErrorCode(Constants.FAULT_ERROR_CODE_CLIENT_DATA);
										wse.setClientFault(true);
										throw wse;
									}
									
									// The node-type check above guarantees this cast holds.
									OMText valueText = (OMText) node;
									
									// With MTOM the text node carries the content; in SWA mode the
									// request message is also passed so the streamer can resolve
									// the attachment the text refers to.
									if (isMTOMEnabled)
										outputStreamer = new OutputStreamer(streamName, valueText);
									else
										outputStreamer = new OutputStreamer(streamName, valueText, requestMessage);
								}
								else
								{
									outputStreamer = new OutputStreamer(streamName, valueElement);
								}
							}
							else
							{
								// A stream element with no Value still registers a streamer under
								// its name, built with null text.
								outputStreamer = new OutputStreamer(streamName, (OMText) null);
							}

							// An optional contentType attribute on the stream element, not on
							// Value, sets the streamer's content type.
							attr = streamElement.getAttribute(new QName("contentType"));
							if (attr != null) {
								outputStreamer.setContentType(attr.getAttributeValue());
							}
							
							dataSources.put(streamName, outputStreamer);
						}
					}
				}
			}

			// handle the table inputs
			Map<String, SourceTable> sourceTableMap = new HashMap<String, SourceTable>(spMetadata.getInputTables().size());
			
			// Source tables are read only from a "sourceTables" wrapper, with no dotnet
			// alternative. Each named table becomes a client table when it has a ClientTable
			// child; a ServerTable child is consulted only when no ClientTable exists, so
			// ClientTable wins if both are present.
			if (spMetadata.getInputTables().size() > 0) {
				Iterator<?> iter1 = payloadElement.getChildrenWithName(new QName(serviceNamespace, "sourceTables"));
				if (iter1.hasNext())
				{
					OMElement sourceTablesElement = (OMElement) iter1.next();
					
					for (DataTable sourceTable : spMetadata.getInputTables())
					{
						String sourceTableName = sourceTable.getParameterName();
						
						iter1 = sourceTablesElement.getChildrenWithName(new QName(serviceNamespace, sourceTableName));
						if (iter1.hasNext())
						{
							OMElement sourceTableElement = (OMElement) iter1.next();

							SourceTable table = new SourceTable(sourceTableName);
							
							Iterator<?> clientTableIter = sourceTableElement.getChildrenWithName(new QName(serviceNamespace, "ClientTable"));
							Iterator<?> serverTableIter = sourceTableElement.getChildrenWithName(new QName(serviceNamespace, "ServerTable"));
							if (clientTableIter.hasNext())
							{
								table.setClientTable(true);

								OMElement clientTableElement = (OMElement) clientTableIter.next();

								Iterator<?> iter = clientTableElement.getChildrenWithName(new QName(serviceNamespace, "XmlLibnameOptions"));
								if (iter.hasNext())
								{
									OMElement xmlLibnameOptionsElement = (OMElement) iter.next();
									table.setXmlLibnameOptions(xmlLibnameOptionsElement.getText());
								}
								
								// The whole Value element is stored, and the member name comes
								// from the first child of its first child element:
								// <Value><TABLE><SALES>…</SALES></TABLE></Value> yields member
								// "SALES". An empty Value leaves the member name unset.
								iter = clientTableElement.getChildrenWithName(new QName(serviceNamespace, "Value"));
								if (iter.hasNext())
								{
									OMElement valueElement = (OMElement) iter.next();
									table.setValue(valueElement);

									iter = valueElement.getChildElements();
									if (iter.hasNext())
									{
										//Skip to the table root element; its first child names the member.
										OMElement tableRootElement = (OMElement) iter.next();
										iter = tableRootElement.getChildElements();
										if (iter.hasNext())
										{
											OMElement repeatingElement = (OMElement) iter.next();
											table.setMembername(repeatingElement.getLocalName());
										}
									}
								}
							}
							else if (serverTableIter.hasNext())
							{
								// A server table takes its library and member names from the text
								// of its Libname and Membername children; either may be absent and
								// stays unset.
								OMElement serverTableElement = (OMElement) serverTableIter.next();

								Iterator<?> iter = serverTableElement.getChildrenWithName(new QName(serviceNamespace, "Libname"));
								if (iter.hasNext())
								{
									OMElement libnameElement = (OMElement) iter.next();
									table.setLibname(libnameElement.getText());
									
								}

								iter = serverTableElement.getChildrenWithName(new QName(serviceNamespace, "Membername"));
								if (iter.hasNext())
								{
									OMElement membernameElement = (OMElement) iter.next();
									table.setMembername(membernameElement.getText());
								}
							}
							
							// A table element with neither ClientTable nor ServerTable is still
							// recorded, carrying only its name.
							sourceTableMap.put(sourceTableName, table);
						}
					}
				}
			}
			
			storedProcess.setInputDataTables(sourceTableMap.values());

			Map<String, TargetTable> targetTableMap = new HashMap<String, TargetTable>(spMetadata.getOutputTables().size());
			
			// Target tables are read like source tables, except that a client target table gets
			// its member name from a Membername child rather than from a Value element.
			if (spMetadata.getOutputTables().size() > 0) {
				Iterator<?> iter1 = payloadElement.getChildrenWithName(new QName(serviceNamespace, "targetTables"));
				if (iter1.hasNext())
				{
					OMElement targetTablesElement = (OMElement) iter1.next();
					
					for (DataTable targetTable : spMetadata.getOutputTables())
					{
						String targetTableName = targetTable.getParameterName();
						
						iter1 = targetTablesElement.getChildrenWithName(new QName(serviceNamespace, targetTableName));
						if (iter1.hasNext())
						{
							OMElement targetTableElement = (OMElement) iter1.next();

							TargetTable table = new TargetTable(targetTableName);
							
							Iterator<?> clientTableIter = targetTableElement.getChildrenWithName(new QName(serviceNamespace, "ClientTable"));
							Iterator<?> serverTableIter = targetTableElement.getChildrenWithName(new QName(serviceNamespace, "ServerTable"));
							if (clientTableIter.hasNext())
							{
								table.setClientTable(true);

								OMElement clientTableElement = (OMElement) clientTableIter.next();

								Iterator<?> iter = clientTableElement.getChildrenWithName(new QName(serviceNamespace, "XmlLibnameOptions"));
								if (iter.hasNext())
								{
									OMElement xmlLibnameOptionsElement = (OMElement) iter.next();
									table.setXmlLibnameOptions(xmlLibnameOptionsElement.getText());
								}
								
								iter = clientTableElement.getChildrenWithName(new QName(serviceNamespace, "Membername"));
								if (iter.hasNext())
								{
									OMElement membernameElement = (OMElement) iter.next();
									table.setMembername(membernameElement.getText());
								}
							}
							else if (serverTableIter.hasNext())
							{
								OMElement serverTableElement = (OMElement) serverTableIter.next();

								Iterator<?> iter = serverTableElement.getChildrenWithName(new QName(serviceNamespace, "Libname"));
								if (iter.hasNext())
								{
									OMElement libnameElement = (OMElement) iter.next();
									table.setLibname(libnameElement.getText());
									
								}

								iter = serverTableElement.getChildrenWithName(new QName(serviceNamespace, "Membername"));
								if (iter.hasNext())
								{
									OMElement membernameElement = (OMElement) iter.next();
									table.setMembername(membernameElement.getText());
								}
							}
							
							targetTableMap.put(targetTableName, table);
						}
					}
				}
			}
			
			// Passes the same TargetTable objects the executor fills; the Tables section of the
			// response later reads their output streams back from targetTableMap.
			storedProcess.setOutputDataTables(targetTableMap.values());
			
			// invoke the stored process
			results = _executor.execute(serviceName, serviceNamespace, spMetadata, storedProcess, securityContextHelper, configProps);

			// handle the output parameters
			OMFactory omFactory = payloadElement.getOMFactory();
			// Element names derive from the operation name with prefix "n": operation "GetSales"
			// gives n:GetSalesResponse, which normally contains n:GetSalesResult.
			QName qName = new QName(serviceNamespace, spMetadata.getOperationName() + "Response", "n");
			responseElement = omFactory.createOMElement(qName);
			responseElement.declareNamespace(serviceNamespace, "n");

			qName = new QName(serviceNamespace, spMetadata.getOperationName() + "Result", "n");
			OMElement resultElement = omFactory.createOMElement(qName);

			// In dotnet mode with style NONE, resultElement becomes an alias of responseElement,
			// so everything that follows is written straight into the Response element with no
			// Result wrapper.
			DOTNET_RESULT_STYLE usingResultInDotnet = computeResultStyle(spMetadata);
			
			if (dotnetMode)
			{
				if (usingResultInDotnet != DOTNET_RESULT_STYLE.NONE)
				{
					responseElement.addChild(resultElement);
				}
				else
				{
					resultElement = responseElement;
				}
			}
			else
			{
				responseElement.addChild(resultElement);
			}

			// Nothing about output parameters is written when the results carry none, even if the
			// metadata declares some.
			if (results.getOutputParameters().size() > 0)
			{
				OMElement parmElement = null;
				// Standard mode nests parameters in a Parameters element under Result. In dotnet
				// mode they go to the Response element when a Result element exists, and otherwise
				// to resultElement, which is then the Response element itself.
				if (!dotnetMode) {
					qName = new QName(serviceNamespace, "Parameters", "n");
					parmElement = omFactory.createOMElement(qName);
					resultElement.addChild(parmElement);
				}
				else
				{
					if (usingResultInDotnet != DOTNET_RESULT_STYLE.NONE)
					{
						parmElement = responseElement;
					}
					else
					{
						parmElement = resultElement;
					}
					
				}
				
				// OUTPUT_PARAMETER style in dotnet mode: the value of the metadata's first output
				// parameter becomes the text of the Result element, with no element named after
				// the parameter.
				if (dotnetMode && usingResultInDotnet == DOTNET_RESULT_STYLE.OUTPUT_PARAMETER) {
					
					//Just put the single parm output in the xsd:Result.
					OutputParameter parm = spMetadata.getOutputParameters().get(0);
					String parmValue = results.getOutputParameters().get(parm.getName());
					OMText outputText = omFactory.createOMText(parmValue);
					resultElement.addChild(outputText);
				}
				else
				{
					if (dotnetMode) {
						// Names are compared with String.compareTo, which is case-sensitive, so
						// "Zeta" sorts before "alpha".
						Collections.sort(spMetadata.getOutputParameters(), new Comparator<OutputParameter>() {
							public int compare(OutputParameter o1, OutputParameter o2) {
								return o1.getName().compareTo(o2.getName());
							}
						});
					}
					
					// One element per output parameter declared in the metadata, holding the value
					// from the results map under that name; a description attribute is added only
					// in standard mode and only for a non-empty description.
					for (OutputParameter parm : spMetadata.getOutputParameters())
					{
						String parmValue = results.getOutputParameters().get(parm.getName());
	
						qName = new QName(serviceNamespace, parm.getName(), "n");
						OMElement parmNameElement = omFactory.createOMElement(qName);
						parmElement.addChild(parmNameElement);
						
						OMText outputText = omFactory.createOMText(parmValue);
						parmNameElement.addChild(outputText);
						
						if (!dotnetMode && parm.getDescription() != null && parm.getDescription().length() > 0) {
							attr = omFactory.createOMAttribute("description", null, parm.getDescription());
							parmNameElement.addAttribute(attr);
						}
					}
				}
			}
			
			// The response is always serialized as SOAP 1.1 in the charset passed by the caller.
			outputFormat.setCharSetEncoding(charsetEncoding);
			outputFormat.setSOAP11(true);
			if (isMTOMEnabled) {
	            // The MTOM threshold defaults to 2048 and can be set with
	            // AttachmentOptimizedThreshold; an unparsable value such as "4k" is ignored and
	            // 2048 is kept.
	            int optimizedThreshold = 2048;
	            String strOptimizedThreshold = configProps.getProperty("AttachmentOptimizedThreshold");
	            if (strOptimizedThreshold != null) {
	            	try
	            	{
	            		optimizedThreshold = Integer.parseInt(strOptimizedThreshold);
	            	}
	            	catch (NumberFormatException e) {
	            	}
	            }
	            outputFormat.setOptimizedThreshold(optimizedThreshold);
			}
			else
				outputFormat.setDoingSWA(true);
			
			// Incremented before each use, so the first SWA id is "#attachment0001" and the tenth
			// "#attachment00010". The package pass returns the updated count, so _WEBOUT and
			// stream ids continue after package ids instead of reusing them.
			int attachmentCounter = 0;

			// The package is written only for package-capable processes that actually returned
			// one; MTOM optimization is then enabled whenever MTOM is on, whether or not any entry
			// produced an attachment.
			if (spMetadata.isPackageCapable() && results.getResultPackage() != null)
			{
				attachmentCounter = processResultPackage(results.getResultPackage(), resultElement, omFactory, isMTOMEnabled, responseMessage, attachmentCounter);
				
				if (isMTOMEnabled)
					outputFormat.setDoOptimize(true);
			}
			
			// A Streams section exists when any data target was returned or the WEBOUT style
			// applies; in dotnet mode no wrapper is created and streams go directly into
			// resultElement.
			if (results.getDataTargets().size() > 0 || (spMetadata.isStreamCapable() && !spMetadata.isPackageCapable()))
			{
				qName = new QName(serviceNamespace, "Streams", "n");
				OMElement streamsElement = null;
				
				if (dotnetMode) {
					streamsElement = resultElement;
				}
				else
				{
					streamsElement = omFactory.createOMElement(qName, null);
					resultElement.addChild(streamsElement);
				}
				
				// The _WEBOUT stream is written only when the execution actually produced one,
				// even if the process is stream-capable.
				if (spMetadata.isStreamCapable() && !spMetadata.isPackageCapable() && results.getWebout() != null)
				{
					qName = new QName(serviceNamespace, "_WEBOUT", "n");
					OMElement streamElement = null;
					DataTargetInterface dataTarget = results.getWebout();

					String valueNamespace = serviceNamespace;
					String valueNsPrefix = "n";
					
					// In dotnet mode the result element itself becomes the _WEBOUT element.
					// Without the XMLA keyword its namespace is switched to the attachments
					// namespace with prefix "p", and its Value child is created in that namespace
					// too.
					if (dotnetMode)
					{
						streamElement = resultElement;
						
						if (!spMetadata.isXMLAKeywordPresent())
						{
							valueNamespace = "http://support.ralnoro.com/xml/namespace/biwebservices/attachments-9.2";
							valueNsPrefix = "p";
							
							OMNamespace attachmentNs = omFactory.createOMNamespace("http://support.ralnoro.com/xml/namespace/biwebservices/attachments-9.2", valueNsPrefix);
							streamElement.setNamespace(attachmentNs);
						}
					}
					else
					{
						streamElement = omFactory.createOMElement(qName);
						streamsElement.addChild(streamElement);
					}

					// contentType is added when the target has one, except in dotnet mode with the
					// XMLA keyword.
					if (dataTarget.getContentType() != null && !(dotnetMode && spMetadata.isXMLAKeywordPresent())) {
						attr = omFactory.createOMAttribute("contentType", null, dataTarget.getContentType());
						streamElement.addAttribute(attr);
					}

					OMElement valueElement = null;
					
					// In dotnet mode with the XMLA keyword the XML goes directly into the stream
					// element; every other case adds a Value child to hold it.
					if (spMetadata.isXMLAKeywordPresent() && dotnetMode)
					{
						valueElement = streamElement;
					}
					else
					{
						qName = new QName(valueNamespace, "Value", valueNsPrefix);
						valueElement = omFactory.createOMElement(qName);
						streamElement.addChild(valueElement);
					}
					
					//XMLA returns XML as the output, so it is inlined in the stream info.
					if (spMetadata.isXMLAKeywordPresent())
					{
			            // The _WEBOUT stream must hold a well-formed XML document here; its
			            // document element is grafted under the value element, and a parse failure
			            // becomes an unchecked fault through the outer catch.
			            StAXBuilder builder = new StAXOMBuilder(dataTarget.getInputStream());
			            OMElement resultOutputElement = builder.getDocumentElement();

			            valueElement.addChild(resultOutputElement);
					}
					else
					{
						// SWA is used only when MTOM is off and a response message exists;
						// otherwise the content goes out as optimized text, so configuring SWA
						// without a message context still yields MTOM.
						DataSource ds = new DataSource("_WEBOUT", dataTarget.getContentType(), dataTarget.getInputStream());
						DataHandler dh = new DataHandler(ds);

						if (!isMTOMEnabled && responseMessage != null)
						{
							attachmentCounter++;
							// The reference text is "cid:" plus the id, e.g.
							// "cid:#attachment0002", and the same id names the part added to the
							// response message.
							String attachmentId = "#attachment000" + attachmentCounter;
	
							OMText attachmentRef = omFactory.createOMText("cid:" + attachmentId);
	
							responseMessage.addAttachment(attachmentId, dh);
	
							valueElement.addChild(attachmentRef);
						}
						else
						{
							// Marks the data handler as optimizable content so MTOM can send it as
							// a separate part.
							OMText attachment = omFactory.createOMText(dh, true);
				            
				            valueElement.addChild(attachment);
							
				            //If there are zero streams or package, this won't get set.
							outputFormat.setDoOptimize(true);
						}
					}
				}
				
				// Only streams declared in the metadata and present among the data targets are
				// written, and a stream reporting zero available bytes is skipped, leaving no
				// element for it.
				for (StreamMetadata outputStream : spMetadata.getOutputStreams())
				{
					DataTargetInterface dataTarget = results.getDataTargets().get(outputStream.getName());
					if (dataTarget != null)
					{
						InputStream resultStream = dataTarget.getInputStream();
	
						if (resultStream != null && resultStream.available() > 0)
						{
							qName = new QName(serviceNamespace, outputStream.getName(), "n");
							OMElement streamElement = omFactory.createOMElement(qName);
				            streamsElement.addChild(streamElement);
			
				            OMElement valueElement = null;

				            // In dotnet mode a non-attachment stream holds its XML directly and
				            // gets no Value element or contentType attribute.
				            if (dotnetMode && !outputStream.isAttachment()) {
				            	valueElement = streamElement;
				            }
				            else
				            {
								qName = new QName(serviceNamespace, "Value", "n");
				            	valueElement = omFactory.createOMElement(qName);
				            	streamElement.addChild(valueElement);

				            	if (dataTarget.getContentType() != null)
								{
					            	attr = omFactory.createOMAttribute("contentType", null, dataTarget.getContentType());
									streamElement.addAttribute(attr);
								}
				            }

				            // Non-attachment output streams must contain one XML document, whose
				            // root is grafted under the value element.
				            if (!outputStream.isAttachment())
				            {
								StAXBuilder builder = new StAXOMBuilder(resultStream);
								OMElement resultOutputElement = builder.getDocumentElement();

					            valueElement.addChild(resultOutputElement);
				            }
				            else
				            {
								// Attachment output streams are sent the same way as _WEBOUT: an
								// SWA part with a "cid:" reference, or optimized MTOM text.
								DataSource ds = new DataSource(outputStream.getName(), dataTarget.getContentType(), resultStream);
								resultStream = null;
								DataHandler dh = new DataHandler(ds);

								if (!isMTOMEnabled && responseMessage != null)
								{
									// SWA processing
									attachmentCounter++;
									String attachmentId = "#attachment000" + attachmentCounter;

									OMText attachmentRef = omFactory.createOMText("cid:" + attachmentId);

									responseMessage.addAttachment(attachmentId, dh);

						            valueElement.addChild(attachmentRef);
								}
								else
								{
									//MTOM processing
									OMText attachment = omFactory.createOMText(dh, true);
						            
						            valueElement.addChild(attachment);
									
						            outputFormat.setDoOptimize(true);
								}
				            }
						}
					}
				}
			}

			// A Tables element is created whenever any target table was requested, but only client
			// tables get content, so a request naming only server tables yields an empty Tables
			// element.
			if (targetTableMap.size() > 0)
			{
				qName = new QName(serviceNamespace, "Tables", "n");
				OMElement tablesElement = omFactory.createOMElement(qName);
				resultElement.addChild(tablesElement);

				for (TargetTable table : targetTableMap.values())
				{
					if (table.isClientTable())
					{
						qName = new QName(serviceNamespace, table.getTablename(), "n");
						OMElement tableElement = omFactory.createOMElement(qName);
						tablesElement.addChild(tableElement);
						
						qName = new QName(serviceNamespace, "Value", "n");
			            OMElement valueElement = omFactory.createOMElement(qName);
			            tableElement.addChild(valueElement);
						
						// The bytes the executor wrote to the table's output stream are parsed as
						// one XML document, and its root element is placed under Value in the
						// namespace the document itself declares.
						InputStream is = new BufferedInputStream(new ByteArrayInputStream(table.getOutputStream().toByteArray()));
						
						// Create an un-namespaced element
						StAXBuilder builder = new StAXOMBuilder(is);
						OMElement resultOutputElement = builder.getDocumentElement();
	
						valueElement.addChild(resultOutputElement);
					}
				}
			}

			//Validate the XML response if configured to do so
			if (configProps.containsKey("ValidateResponseWithSchema")) {
				// Response validation reuses the WSDL from request validation when there was one.
				// A schema violation here is reported with the same client-data error code and
				// client-fault flag as a request violation.
				String strValidateResponse = configProps.getProperty("ValidateResponseWithSchema");
				if (Boolean.parseBoolean(strValidateResponse))
				{
					if (serviceWsdl == null)
						serviceWsdl = getServiceWsdl();
					
					if (serviceWsdl != null) {
						validateInstanceDataWithSchema(serviceWsdl, serviceNamespace, responseElement, false);
					}
				}
			}
		}
		catch (Throwable t) {
			// Falls back to toString() when the message is null or empty, so the fault string
			// always names at least the exception class.
			String exMsg = StringUtils.hasLength(t.getMessage()) ? t.getMessage() : t.toString();
			// A WSException keeps its own error code and client flag and only gains a fault
			// string; anything else is wrapped in a new WSException whose error code is then read
			// for the fault string.
			if (t instanceof WSException) {
				WSException e = (WSException)t;
				String faultString = MessageFormat.format(rb.getString("DynamicEndpoint.faultstring.ex.txt"), Util.getErrorCodeString(e), serviceName, exMsg);
				e.setFaultString(faultString);
				throw e;
			}
			else {
				WSException e = new WSException(rb.getString("DynamicEndpoint.unchecked.ex.txt"), t);
				String faultString = MessageFormat.format(rb.getString("DynamicEndpoint.faultstring.ex.txt"), Util.getErrorCodeString(e), serviceName, exMsg);
				e.setFaultString(faultString);
				throw e;
			}
		}
		finally
		{
			// Runs on success and on failure; the helper is null only when configuration or
			// construction failed before it was assigned.
			if (securityContextHelper != null) {
				securityContextHelper.destroy();
			}
			
			// The execution bag's resources are destroyed unless the execution was one-way, in
			// which case they are left alone.
			if (results != null && results.getExecutionBag() != null)
			{
				//The cleanup is skipped for one-way execution.
				if (!results.getExecutionBag().isOneWay())
					results.getExecutionBag().destroyAll();
			}
		}
		
		if (LOG.isDebugEnabled()) {
			LOG.debug("Dynamic exit.");
		}
		
		// Reached only on success; every failure path leaves through the catch block's throw.
		return responseElement;
	}

	/**
	 * Writes a result package as a Package element under parentElement and returns the attachment
	 * counter after every SWA id used, including ids used by nested packages written through
	 * recursion. Each entry's type decides its attributes and whether a Stream with an attachment
	 * is written.
	 */
	@SuppressWarnings("unchecked")
	private int processResultPackage(ResultPackageInterface resultPackage, OMElement parentElement, OMFactory omFactory, boolean isMTOMEnabled, AxiomSoapMessage responseMsg, int attachmentCounter) throws RemoteException, IOException, ServiceException
	{
		// Every SWA branch needs responseMsg to add a part, so without it the method switches to
		// MTOM for this package and, through the argument, for all nested packages.
		if (responseMsg == null) {
			//Without a response message no SWA attachments can be added, so fall back to MTOM.
			isMTOMEnabled = true;
		}
		
        QName qName = new QName("http://support.ralnoro.com/xml/namespace/biwebservices/attachments-9.2", "Package", "p");
        OMElement packageElement = omFactory.createOMElement(qName);
        parentElement.addChild(packageElement);

        OMAttribute attr;
        // The description and abstract attributes are written only when non-null; an empty string
        // is still written.
        String s = resultPackage.getDescription();
        if (s != null)
        {
            attr = omFactory.createOMAttribute("description", null, s);
            packageElement.addAttribute(attr);
        }                    
        s = resultPackage.getAbstract();
        if (s != null)
        {
            attr = omFactory.createOMAttribute("abstract", null, s);
            packageElement.addAttribute(attr);
        }
        
        // Pairs are joined as name=value with commas: names [region, units] with values East and 5
        // give "region=East,units=5". A null map writes no attribute at all.
        StringBuffer sb = new StringBuffer();
        AttributeMapInterface map = resultPackage.getNameValuePairs();
        if (map != null)
        {
            String[] names = map.listAttributeNames();
            for (int i = 0; i < names.length; i++)
            {
            	s = map.getAttribute(names[i]);
                if (s != null)
                {
                	sb.append(names[i]);
                	sb.append("=");
                    sb.append(s);
                    if ((i + 1) != names.length)
                    	sb.append(",");
                }
            }
            
            //Create a nameValues attribute on Package element; attribute value is name=value, name=value...
            attr = omFactory.createOMAttribute("nameValues", null, sb.toString());
            packageElement.addAttribute(attr);
        }

        // The Entries element is created only when the package has at least one entry.
        EntryInterface[] entries = resultPackage.getEntries();
        if (entries.length > 0)
        {
            qName = new QName("http://support.ralnoro.com/xml/namespace/biwebservices/attachments-9.2", "Entries", "p");
            OMElement entriesElement = omFactory.createOMElement(qName);
            packageElement.addChild(entriesElement);

            for (int i = 0; i < entries.length; i++)
            {
                EntryInterface entry = entries[i];

	            // The first matching interface in the chain below decides the entry type: HTML,
	            // binary file, text file, library member, reference, viewer, then nested package.
	            // An entry matching none keeps only its description and nameValues.
	            qName = new QName("http://support.ralnoro.com/xml/namespace/biwebservices/attachments-9.2", "Entry", "p");
	            OMElement entryElement = omFactory.createOMElement(qName);
	            entriesElement.addChild(entryElement);

	            //Get the description and nameValues
                s = entry.getDescription();
                if (s != null)
                {
                    attr = omFactory.createOMAttribute("description", null, s);
                    entryElement.addAttribute(attr);
                }                    
                
                // The nameValues attribute is built exactly as for the package, from the entry's
                // own pairs.
                sb = new StringBuffer();
                map = entry.getNameValuePairs();
                if (map != null)
                {
                    String[] names = map.listAttributeNames();
                    for (int j = 0; j < names.length; j++)
                    {
                    	s = map.getAttribute(names[j]);
                        if (s != null)
                        {
                        	sb.append(names[j]);
                        	sb.append("=");
                            sb.append(s);
                            if ((j + 1) != names.length)
                            	sb.append(",");
                        }
                    }
                    
                    //Create a nameValues attribute on Entry element; attribute value is name=value, name=value...
                    attr = omFactory.createOMAttribute("nameValues", null, sb.toString());
                    entryElement.addAttribute(attr);
                }
                
                //Check if the entry is an HTMLEntry:
                if (entry instanceof HTMLEntryInterface)
                {
                    HTMLEntryInterface htmlEntry = (HTMLEntryInterface) entry;

                    attr = omFactory.createOMAttribute("type", null, "HTML");
                    entryElement.addAttribute(attr);

                    qName = new QName("http://support.ralnoro.com/xml/namespace/biwebservices/attachments-9.2", "HtmlEntry", "p");
                    OMElement htmlEntryElement = omFactory.createOMElement(qName);
                    entryElement.addChild(htmlEntryElement);

                    // The main HTML file is optional; companion files are written even when it is
                    // absent.
                    HTMLFileInterface htmlFile = htmlEntry.getFile();
                    if (htmlFile != null)
                    {
			            qName = new QName("http://support.ralnoro.com/xml/namespace/biwebservices/attachments-9.2", "HtmlItem", "p");
			            OMElement htmlItemElement = omFactory.createOMElement(qName);
			            htmlEntryElement.addChild(htmlItemElement);

			            s = "FRAME";
			            // Role 1 is labelled BODY and every other role FRAME.
			            int role = htmlFile.getRole();
			            if (role == 1)
			            {
				            s = "BODY";
			            }

			            attr = omFactory.createOMAttribute("htmlType", null, s);
	                    htmlItemElement.addAttribute(attr);
                    
			            qName = new QName("http://support.ralnoro.com/xml/namespace/biwebservices/attachments-9.2", "Stream", "p");
			            OMElement streamElement = omFactory.createOMElement(qName);
			            htmlItemElement.addChild(streamElement);

			            //Attach a reference to the stream to replace the content
	                    String name = "";
	                    s = htmlFile.getURL();
	                    if (s != null)
	                    {
	                    	name = s;
	                    }
			            
			            attr = omFactory.createOMAttribute("name", null, name);
	                    streamElement.addAttribute(attr);

	                    // Defaults to text/html, and a non-empty encoding is appended: MIME type
	                    // empty with encoding UTF-8 gives "text/html; charset=UTF-8".
	                    String contentType = "";
	                    String mimetype = htmlFile.getMIMEType();
	                    if (mimetype != null && mimetype.length() > 0)
	                    {
	                    	contentType = mimetype;
	                    }
	                    else
	                    {
	                    	contentType = "text/html";
	                    }
	                    String encoding = htmlFile.getEncoding();
	                    if (encoding != null && encoding.length() > 0)
	                    {
		                    contentType = contentType+"; charset="+encoding;
	                    }
	                    
	                    attr = omFactory.createOMAttribute("contentType", null, contentType);
	                    streamElement.addAttribute(attr);
	                    
			            qName = new QName("http://support.ralnoro.com/xml/namespace/biwebservices/attachments-9.2", "Value", "p");
			            OMElement valueElement = omFactory.createOMElement(qName);
			            streamElement.addChild(valueElement);
			            
			            // The file's input stream feeds the data handler; in SWA mode the part is
			            // added under the same id written into the "cid:" reference text.
			            DataSource ds = new DataSource(name, contentType, htmlFile.getInputStream());
			            DataHandler dh = new DataHandler(ds);
	
			            if (isMTOMEnabled)
			            {
				            OMText attachment = omFactory.createOMText(dh, true);
				            valueElement.addChild(attachment);
			            }
			            else {
				            attachmentCounter++;
				            String attachmentId = "#attachment000" + attachmentCounter;
				            OMText attachmentRef = omFactory.createOMText("cid:" + attachmentId);
	
				            responseMsg.addAttachment(attachmentId, dh);
	
				            valueElement.addChild(attachmentRef);
			            }
			        }

                    // Each companion file becomes its own HtmlItem with a Stream, built like the
                    // main file but with different role labels and content-type default.
                    HTMLFileInterface[] htmlFiles = htmlEntry.getCompanionFiles();
                    if (htmlFiles != null)
                    {
                        for (int j = 0; j < htmlFiles.length; j++)
                        {
                            htmlFile = htmlFiles[j];
				            qName = new QName("http://support.ralnoro.com/xml/namespace/biwebservices/attachments-9.2", "HtmlItem", "p");
				            OMElement htmlItemElement = omFactory.createOMElement(qName);
				            htmlEntryElement.addChild(htmlItemElement);
	
				            // Roles 2, 3, 4 and 5 map to BODY_COMPANION, FRAME_COMPANION,
				            // CONTENTS_COMPANION and PAGE_COMPANION; any other role stays
				            // MISC_COMPANION.
				            s = "MISC_COMPANION";
				            int role = htmlFile.getRole();
				            if (role == 2)
				            {
					            s = "BODY_COMPANION";
				            }
				            else if (role == 4)
				            {
					            s = "CONTENTS_COMPANION";
				            }
				            else if (role == 3)
				            {
					            s = "FRAME_COMPANION";
				            }
				            else if (role == 5)
				            {
					            s = "PAGE_COMPANION";
				            }
	
				            attr = omFactory.createOMAttribute("htmlType", null, s);
		                    htmlItemElement.addAttribute(attr);
		                    
				            qName = new QName("http://support.ralnoro.com/xml/namespace/biwebservices/attachments-9.2", "Stream", "p");
				            OMElement streamElement = omFactory.createOMElement(qName);
				            htmlItemElement.addChild(streamElement);

				            //Attach a reference to the stream to replace the content
		                    String name = "";
		                    s = htmlFile.getURL();
		                    if (s != null)
		                    {
		                    	name = s;
		                    }
		                    
				            attr = omFactory.createOMAttribute("name", null, name);
		                    streamElement.addAttribute(attr);

		                    String contentType = "";
		                    String mimetype = htmlFile.getMIMEType();
		                    if (mimetype != null && mimetype.length() > 0)
		                    {
		                    	contentType = mimetype;
		                    }
		                    else
		                    {
		                    	// Companions default to application/octet-stream instead of
		                    	// text/html; the charset suffix is appended the same way.
		                    	contentType = "application/octet-stream";
		                    }
		                    String encoding = htmlFile.getEncoding();
		                    if (encoding != null && encoding.length() > 0)
		                    {
			                    contentType = contentType+"; charset="+encoding;
		                    }

		                    attr = omFactory.createOMAttribute("contentType", null, contentType);
		                    streamElement.addAttribute(attr);
		                    
				            qName = new QName("http://support.ralnoro.com/xml/namespace/biwebservices/attachments-9.2", "Value", "p");
				            OMElement valueElement = omFactory.createOMElement(qName, null);
				            streamElement.addChild(valueElement);
				            
				            DataSource ds = new DataSource(name, contentType, htmlFile.getInputStream());
				            DataHandler dh = new DataHandler(ds);
		
				            if (isMTOMEnabled)
				            {
					            OMText attachment = omFactory.createOMText(dh, true);
					            valueElement.addChild(attachment);
				            }
				            else
				            {
					            attachmentCounter++;
					            String attachmentId = "#attachment000" + attachmentCounter;
					            OMText attachmentRef = omFactory.createOMText("cid:" + attachmentId);
		
					            responseMsg.addAttachment(attachmentId, dh);
		
					            valueElement.addChild(attachmentRef);
				            }
                        }
                    }
                }
                //Check if the entry is an BinaryFileEntry:
                else if (entry instanceof BinaryFileEntryInterface)
                {
                    // Binary files have no content-type default: a null MIME type yields an empty
                    // contentType attribute.
                    BinaryFileEntryInterface binaryFileEntry = (BinaryFileEntryInterface) entry;

                    attr = omFactory.createOMAttribute("type", null, "BINARYFILE");
                    entryElement.addAttribute(attr);
	                    
		            qName = new QName("http://support.ralnoro.com/xml/namespace/biwebservices/attachments-9.2", "Stream", "p");
		            OMElement streamElement = omFactory.createOMElement(qName);
		            entryElement.addChild(streamElement);

		            //Attach a reference to the stream to replace the content
                    String name = "";
                    s = binaryFileEntry.getName();
                    if (s != null)
                    {
                    	name = s;
                    }
		            
		            attr = omFactory.createOMAttribute("name", null, name);
                    streamElement.addAttribute(attr);

                    String contentType = "";
                    s = binaryFileEntry.getMIMEType();
                    if (s != null)
                    {
                    	contentType = s;
                    }
                    
                    attr = omFactory.createOMAttribute("contentType", null, contentType);
                    streamElement.addAttribute(attr);
                    
		            qName = new QName("http://support.ralnoro.com/xml/namespace/biwebservices/attachments-9.2", "Value", "p");
		            OMElement valueElement = omFactory.createOMElement(qName);
		            streamElement.addChild(valueElement);
		            
		            DataSource ds = new DataSource(name, contentType, binaryFileEntry.getInputStream());
		            DataHandler dh = new DataHandler(ds);

		            if (isMTOMEnabled)
		            {
			            OMText attachment = omFactory.createOMText(dh, true);
			            valueElement.addChild(attachment);
		            }
		            else {
			            attachmentCounter++;
			            String attachmentId = "#attachment000" + attachmentCounter;
			            OMText attachmentRef = omFactory.createOMText("cid:" + attachmentId);

			            responseMsg.addAttachment(attachmentId, dh);

			            valueElement.addChild(attachmentRef);
		            }
                }
                //Check if the entry is an TextFileEntry:
                else if (entry instanceof TextFileEntryInterface)
                {
                    // Text files are read through a Reader rather than an InputStream; name and
                    // content type follow the same null-to-empty rule as binary files.
                    TextFileEntryInterface textFileEntry = (TextFileEntryInterface) entry;

                    attr = omFactory.createOMAttribute("type", null, "TEXTFILE");
                    entryElement.addAttribute(attr);
	                    
		            qName = new QName("http://support.ralnoro.com/xml/namespace/biwebservices/attachments-9.2", "Stream", "p");
		            OMElement streamElement = omFactory.createOMElement(qName);
		            entryElement.addChild(streamElement);

		            //Attach a reference to the stream to replace the content
                    String name = "";
                    s = textFileEntry.getName();
                    if (s != null)
                    {
                    	name = s;
                    }
		            
		            attr = omFactory.createOMAttribute("name", null, name);
                    streamElement.addAttribute(attr);

                    String contentType = "";
                    s = textFileEntry.getMIMEType();
                    if (s != null)
                    {
                    	contentType = s;
                    }
                    
                    attr = omFactory.createOMAttribute("contentType", null, contentType);
                    streamElement.addAttribute(attr);
                    
		            qName = new QName("http://support.ralnoro.com/xml/namespace/biwebservices/attachments-9.2", "Value", "p");
		            OMElement valueElement = omFactory.createOMElement(qName);
		            streamElement.addChild(valueElement);
		            
		            DataSource ds = new DataSource(name, contentType, textFileEntry.getReader());
		            DataHandler dh = new DataHandler(ds);

		            if (isMTOMEnabled)
		            {
			            OMText attachment = omFactory.createOMText(dh, true);
			            valueElement.addChild(attachment);
		            }
		            else {
			            attachmentCounter++;
			            String attachmentId = "#attachment000" + attachmentCounter;
			            OMText attachmentRef = omFactory.createOMText("cid:" + attachmentId);

			            responseMsg.addAttachment(attachmentId, dh);

			            valueElement.addChild(attachmentRef);
		            }
                }
                //Check if the entry is a LibraryMemberEntry:
                else if (entry instanceof LibraryMemberEntryInterface)
                {
                    // The type attribute is "LIBRARYMEMBER:" plus a label for member types 1 to 5,
                    // or "LIBRARYMEMBER:Unknown" for any other value.
                    LibraryMemberEntryInterface libMemEntry = (LibraryMemberEntryInterface) entry;

                    String type = "LIBRARYMEMBER:";
                    switch (libMemEntry.getLibraryMemberType())
                    {
	                    case 1:
	                    	type += "DATASET";
		                    break;
	                    case 2:
	                    	type += "CATALOG";
	                        break;
	                    case 3:
	                    	type += "MDDB";
	                        break;
	                    case 4:
	                    	type += "FDB";
	                        break;
	                    case 5:
	                    	type += "SQLVIEW";
	                        break;
	                    default:
	                    	type += "Unknown";
	                        break;
                    }
                    attr = omFactory.createOMAttribute("type", null, type);
                    entryElement.addAttribute(attr);

                    String libName = libMemEntry.getLibraryName();
                    String memName = libMemEntry.getMemberName();
                    // Library and member names are joined with a dot, e.g. "MYLIB.SALES"; a null
                    // part appears as "null".
                    String datasetName = libName + "." + memName;
                    
                    attr = omFactory.createOMAttribute("libraryMemberName", null, datasetName);
                    entryElement.addAttribute(attr);
                    	
                    // Only dataset entries get a Stream; other library members carry just the type
                    // and libraryMemberName attributes.
                    if (entry instanceof DatasetEntryInterface)
                    {
                    	DatasetEntryInterface datasetEntry = (DatasetEntryInterface) entry;
                    	RemoteResultSetInterface resultSet = datasetEntry.getRemoteResultSet();
                    	
						StringBuffer dataset = new StringBuffer();

						try
						{
							// Column names come from the result-set metadata, whose indexes start
							// at 1, and are reused both as element names and as keys for
							// getString.
							ResultSetMetaData metadata = resultSet.getMetaData();

							int columnCount = metadata.getColumnCount();
							String[] columnNames = new String[columnCount];
							for (int j = 0; j < columnCount; j++)
							{
								columnNames[j] = metadata.getColumnName(j + 1);
							}
	
							// Rows are wrapped as TABLE, then the member name, then one element
							// per column. Values are escaped, and a null value leaves its
							// element empty.
							dataset.append("<TABLE>");

							// Example: member SALES with one row whose REGION is "East & West"
							// gives <TABLE><SALES><REGION>East &amp;
							// West</REGION></SALES></TABLE>; an empty result set gives
							// <TABLE></TABLE>.
							boolean moreRows = resultSet.next();
							while (moreRows)
							{
								dataset.append("<" + memName + ">");
								for (int j = 0; j < columnCount; j++)
								{
									dataset.append("<" + columnNames[j] + ">");
									String value = resultSet.getString(columnNames[j]);
									dataset.append(value != null ? HtmlUtils.htmlEscape(value, "UTF-8") : "");
									dataset.append("</" + columnNames[j] + ">");
								}
								dataset.append("</" + memName + ">");

								moreRows = resultSet.next();
							}

							dataset.append("</TABLE>");
						}
						catch (SQLException sqle) {
							// A result set that fails part way must not be attached as if whole.
							throw new ServiceException(sqle.getMessage(), sqle);
						}

			            // The dataset stream is named by the library.member name and always
			            // declared as text/xml.
			            qName = new QName("http://support.ralnoro.com/xml/namespace/biwebservices/attachments-9.2", "Stream", "p");
			            OMElement streamElement = omFactory.createOMElement(qName);
			            entryElement.addChild(streamElement);

			            attr = omFactory.createOMAttribute("name", null, datasetName);
			            streamElement.addAttribute(attr);

		                String contentType = "text/xml";
	                    attr = omFactory.createOMAttribute("contentType", null, contentType);
	                    streamElement.addAttribute(attr);
	                    
                        qName = new QName("http://support.ralnoro.com/xml/namespace/biwebservices/attachments-9.2", "Value", "p");
                        OMElement valueElement = omFactory.createOMElement(qName);
                        streamElement.addChild(valueElement);

                        // The whole XML text built above is handed to the data source as a String.
                        DataSource ds = new DataSource(datasetName, contentType, dataset.toString());
                        DataHandler dh = new DataHandler(ds);

                        if (isMTOMEnabled) {
                            OMText attachment = omFactory.createOMText(dh, true);
                            valueElement.addChild(attachment);
                        } else {
                            attachmentCounter++;
                            String attachmentId = "#attachment000" + attachmentCounter;
                            OMText attachmentRef = omFactory.createOMText("cid:" + attachmentId);

                            responseMsg.addAttachment(attachmentId, dh);

                            valueElement.addChild(attachmentRef);
                        }
                    }
                }
                //Check if the entry is an ReferenceEntry:
                else if (entry instanceof ReferenceEntryInterface)
                {
                    ReferenceEntryInterface refEntry = (ReferenceEntryInterface) entry;

                    // References produce only attributes, type "REFERENCE:" plus the reference
                    // type and the reference itself, with no Stream element or attachment.
                    String type = "REFERENCE:" + refEntry.getReferenceType();
                    attr = omFactory.createOMAttribute("type", null, type);
                    entryElement.addAttribute(attr);

                    attr = omFactory.createOMAttribute("reference", null, refEntry.getReference());
                    entryElement.addAttribute(attr);
                }
                //Check if the entry is an ViewerEntry:
                else if (entry instanceof ViewerEntryInterface)
                {
                    ViewerEntryInterface viewerEntry = (ViewerEntryInterface) entry;

                    // Viewer type 1 is labelled HTML and every other value TEXT.
                    int viewerType = viewerEntry.getViewerType();
                    String sViewerType = "TEXT";
                    if (viewerType == 1)
                    {
                    	sViewerType = "HTML";
                    }
                    
	                String type = "VIEWER:" + sViewerType;
	                attr = omFactory.createOMAttribute("type", null, type);
	                entryElement.addAttribute(attr);
                    	
		            qName = new QName("http://support.ralnoro.com/xml/namespace/biwebservices/attachments-9.2", "Stream", "p");
		            OMElement streamElement = omFactory.createOMElement(qName);
		            entryElement.addChild(streamElement);

		            //Attach a reference to the stream to replace the content
                    String name = "";
                    s = viewerEntry.getName();
                    if (s != null)
                    {
                    	name = s;
                    }
		            
		            attr = omFactory.createOMAttribute("name", null, name);
                    streamElement.addAttribute(attr);

                    String contentType = "";
                    s = viewerEntry.getMIMEType();
                    if (s != null)
                    {
                    	contentType = s;
                    }
                    
                    attr = omFactory.createOMAttribute("contentType", null, contentType);
                    streamElement.addAttribute(attr);
                    
		            qName = new QName("http://support.ralnoro.com/xml/namespace/biwebservices/attachments-9.2", "Value", "p");
		            OMElement valueElement = omFactory.createOMElement(qName);
		            streamElement.addChild(valueElement);
		            
		            DataSource ds = null;
    				// Viewer type 2 is read through a Reader and every other type through an
    				// InputStream, independent of the HTML or TEXT label chosen above.
    				if (viewerType == 2)
    				{
    		            ds = new DataSource(name, contentType, viewerEntry.getReader());
    				}
    				else
    				{
    		            ds = new DataSource(name, contentType, viewerEntry.getInputStream());
    				}
    				
		            DataHandler dh = new DataHandler(ds);

		            if (isMTOMEnabled)
		            {
			            OMText attachment = omFactory.createOMText(dh, true);
			            valueElement.addChild(attachment);
		            }
		            else
		            {
			            attachmentCounter++;
			            String attachmentId = "#attachment000" + attachmentCounter;
			            OMText attachmentRef = omFactory.createOMText("cid:" + attachmentId);

						responseMsg.addAttachment(attachmentId, dh);

						valueElement.addChild(attachmentRef);
		            }
                }
                //Check if the entry is a nested ResultPackage:
                else if (entry instanceof ResultPackageInterface)
                {
                	// A nested package is written inside its Entry element, and the returned
                	// counter keeps SWA ids unique across nesting levels.
                	ResultPackageInterface resultPackageEntry = (ResultPackageInterface) entry;

                	attr = omFactory.createOMAttribute("type", null, "NESTEDPACKAGE");
	                entryElement.addAttribute(attr);

	                attachmentCounter = processResultPackage(resultPackageEntry, entryElement, omFactory, isMTOMEnabled, responseMsg, attachmentCounter);
                }
            }
        }
        
        // The caller must use this value as its new counter so later attachments do not reuse an
        // id.
        return attachmentCounter;
	}
	
	/**
	 * Converts one parameter element's content into the value form chosen by the prompt's internal
	 * type. Parse failures and missing range bounds become client-data faults naming the
	 * parameter, and connection failures while building data-source values become WSExceptions. An
	 * internal type not handled below returns null.
	 */
	private static Object parameterValueForType(String parameterName, OMElement parameterElement, ParameterMetadata parameterMetadata, UserContextInterface userContext, boolean dotnetMode) throws WSException, IllegalStateException, RemoteException
	{
		Object value = null;

		// Child lookups use the parameter element's own namespace, or the empty namespace when it
		// has none, not the service namespace passed to the caller.
		String serviceNamespace = (parameterElement.getNamespace() != null ? parameterElement.getNamespace().getNamespaceURI() : "");
		int parameterType = parameterMetadata.getInternalType();
		
		// Bound element names differ only by the case of the first letter: lowerBound/upperBound
		// in dotnet mode, LowerBound/UpperBound otherwise.
		String lowerBoundName = dotnetMode ? "lowerBound" : "LowerBound";
		String upperBoundName = dotnetMode ? "upperBound" : "UpperBound";
		
		// A string value is the element's text, left exactly as sent.
		if (parameterType == 0) { // string
			value = parameterElement.getText();
		}
		else if (parameterType == 2) { // integer
			// Parsed with Integer.valueOf: "42" becomes 42, while "4.2" or an element with no text
			// fails as a parse fault.
			String sInt = parameterElement.getText();
			try
			{
				value = Integer.valueOf(sInt);
			}
			catch (NumberFormatException e) {
				WSException wse = new WSException(MessageFormat.format(rb.getString("DynamicEndpoint.parameter.parse.ex.fmt.txt"), parameterName));
				wse.setErrorCode(Constants.FAULT_ERROR_CODE_CLIENT_DATA);
				wse.setClientFault(true);
				throw wse;
			}
		}
		else if (parameterType == 4) { // numeric
			String sDouble = parameterElement.getText();
			try
			{
				value = Double.valueOf(sDouble);
			}
			catch (NumberFormatException e) {
				WSException wse = new WSException(MessageFormat.format(rb.getString("DynamicEndpoint.parameter.parse.ex.fmt.txt"), parameterName));
				wse.setErrorCode(Constants.FAULT_ERROR_CODE_CLIENT_DATA);
				wse.setClientFault(true);
				throw wse;
			}
		}
		else if (parameterType == 6) { // timestamp
			
			// Util.parseTimestamp signals an unparsable text by returning null, which is turned
			// into a parse fault.
			String sDate = parameterElement.getText();
			value = Util.parseTimestamp(sDate);
			if (value == null) {
				WSException wse = new WSException(MessageFormat.format(rb.getString("DynamicEndpoint.parameter.parse.ex.fmt.txt"), parameterName));
				wse.setErrorCode(Constants.FAULT_ERROR_CODE_CLIENT_DATA);
				wse.setClientFault(true);
				throw wse;
			}
		}
		else if (parameterType == 12) { // boolean
			// "0" and "1" are rewritten to "false" and "true"; any other text, such as "yes", is
			// passed on unchanged, and the value remains a String.
			String sBool = parameterElement.getText();
			if (sBool.equals("0"))
				sBool = "false";
			else if (sBool.equals("1"))
				sBool = "true";
			
			value = sBool;
		}
		else if (parameterType == 1) { // string list
			List<String> itemList = new ArrayList<String>();
			
			// List items are child elements named "string" in dotnet mode or "Item" otherwise; a
			// parameter with no items yields an empty String array.
			String itemName = (dotnetMode ? "string" : "Item");

			Iterator<?> iter = parameterElement.getChildrenWithName(new QName(serviceNamespace, itemName));
			while (iter.hasNext())
			{
				OMElement itemElement = (OMElement) iter.next();
				itemList.add(itemElement.getText());
			}
			value = itemList.toArray(new String[0]);
		}
		else if (parameterType == 3) { // integer list
			// Integer and numeric lists fail on the first bad item, so a partially parsed list is
			// never returned.
			List<Integer> itemList = new ArrayList<Integer>();
			String itemName = (dotnetMode ? "int" : "Item");
			Iterator<?> iter = parameterElement.getChildrenWithName(new QName(serviceNamespace, itemName));
			while (iter.hasNext())
			{
				OMElement itemElement = (OMElement) iter.next();
				String sInt = itemElement.getText();
				try
				{
					itemList.add(Integer.valueOf(sInt));
				}
				catch (NumberFormatException e) {
						WSException wse = new WSException(MessageFormat.format(rb.getString("DynamicEndpoint.parameter.parse.ex.fmt.txt"), parameterName));
						wse.setErrorCode(Constants.FAULT_ERROR_CODE_CLIENT_DATA);
						wse.setClientFault(true);
						throw wse;
				}
			}
			value = itemList;
		}
		else if (parameterType == 5) { // numeric list
			List<Double> itemList = new ArrayList<Double>();
			String itemName = (dotnetMode ? "double" : "Item");
			Iterator<?> iter = parameterElement.getChildrenWithName(new QName(serviceNamespace, itemName));
			while (iter.hasNext())
			{
				OMElement itemElement = (OMElement) iter.next();
				String sDouble = itemElement.getText();
				try
				{
					itemList.add(Double.valueOf(sDouble));
				}
				catch (NumberFormatException e) {
						WSException wse = new WSException(MessageFormat.format(rb.getString("DynamicEndpoint.parameter.parse.ex.fmt.txt"), parameterName));
						wse.setErrorCode(Constants.FAULT_ERROR_CODE_CLIENT_DATA);
						wse.setClientFault(true);
						throw wse;
				}
			}
			value = itemList;
		}
		else if (parameterType == 7) { // timestamp list
			// Each item must parse as a timestamp. The dates are returned as an Object array,
			// while integer and numeric lists are returned as List objects.
			List<Date> itemList = new ArrayList<Date>();
			String itemName = dotnetMode ? "date" : "Item";
			
			Iterator<?> iter = parameterElement.getChildrenWithName(new QName(serviceNamespace, itemName));
			while (iter.hasNext())
			{
				OMElement itemElement = (OMElement) iter.next();
				String sDate = itemElement.getText();
				Date date = Util.parseTimestamp(sDate);
				if (date == null) {
					WSException wse = new WSException(MessageFormat.format(rb.getString("DynamicEndpoint.parameter.parse.ex.fmt.txt"), parameterName));
					wse.setErrorCode(Constants.FAULT_ERROR_CODE_CLIENT_DATA);
					wse.setClientFault(true);
					throw wse;
				}
				itemList.add(date);
			}
			value = itemList.toArray(new Object[0]);
		}
		else if (parameterType == 8) { // integer range
			Integer lowerValue = null;
			Integer upperValue = null;
			
			// Only the first bound element of each name is read.
			OMElement lbElement = parameterElement.getFirstChildWithName(new QName(serviceNamespace, lowerBoundName));
			if (lbElement != null)
			{
				try
				{
					lowerValue = new Integer(lbElement.getText());
				}
				catch (NumberFormatException e) {
					WSException wse = new WSException(MessageFormat.format(rb.getString("DynamicEndpoint.parameter.parse.lower.bound.ex.fmt.txt"), parameterName));
					wse.setErrorCode(Constants.FAULT_ERROR_CODE_CLIENT_DATA);
					wse.setClientFault(true);
					throw wse;
				}
			}
			OMElement ubElement = parameterElement.getFirstChildWithName(new QName(serviceNamespace, upperBoundName));
			if (ubElement != null)
			{
				try
				{
					upperValue = new Integer(ubElement.getText());
				}
				catch (NumberFormatException e) {
					WSException wse = new WSException(MessageFormat.format(rb.getString("DynamicEndpoint.parameter.parse.upper.bound.ex.fmt.txt"), parameterName));
					wse.setErrorCode(Constants.FAULT_ERROR_CODE_CLIENT_DATA);
					wse.setClientFault(true);
					throw wse;
				}
			}
			// Bounds are checked for presence only after both are parsed, so a malformed lower
			// bound is reported as a parse error rather than as missing.
			if (lowerValue == null)
			{
				WSException wse = new WSException(MessageFormat.format(rb.getString("DynamicEndpoint.parameter.missing.lower.bound.ex.fmt.txt"), parameterName));
				wse.setErrorCode(Constants.FAULT_ERROR_CODE_CLIENT_DATA);
				wse.setClientFault(true);
				throw wse;
			}
			if (upperValue == null)
			{
				WSException wse = new WSException(MessageFormat.format(rb.getString("DynamicEndpoint.parameter.missing.upper.bound.ex.fmt.txt"), parameterName));
				wse.setErrorCode(Constants.FAULT_ERROR_CODE_CLIENT_DATA);
				wse.setClientFault(true);
				throw wse;
			}
			Integer[] range = new Integer[2];
			range[0] = lowerValue;
			range[1] = upperValue;
			value = range;
		}
		else if (parameterType == 9) { // numeric range
			Double lowerValue = null;
			Double upperValue = null;
			
			OMElement lbElement = parameterElement.getFirstChildWithName(new QName(serviceNamespace, lowerBoundName));
			if (lbElement != null)
			{
				try
				{
					lowerValue = new Double(lbElement.getText());
				}
				catch (NumberFormatException e) {
					WSException wse = new WSException(MessageFormat.format(rb.getString("DynamicEndpoint.parameter.parse.lower.bound.ex.fmt.txt"), parameterName));
					wse.setErrorCode(Constants.FAULT_ERROR_CODE_CLIENT_DATA);
					wse.setClientFault(true);
					throw wse;
				}
			}
			OMElement ubElement = parameterElement.getFirstChildWithName(new QName(serviceNamespace, upperBoundName));
			if (ubElement != null)
			{
				try
				{
					upperValue = new Double(ubElement.getText());
				}
				catch (NumberFormatException e) {
					WSException wse = new WSException(MessageFormat.format(rb.getString("DynamicEndpoint.parameter.parse.upper.bound.ex.fmt.txt"), parameterName));
					wse.setErrorCode(Constants.FAULT_ERROR_CODE_CLIENT_DATA);
					wse.setClientFault(true);
					throw wse;
				}
			}
			if (lowerValue == null)
			{
				WSException wse = new WSException(MessageFormat.format(rb.getString("DynamicEndpoint.parameter.missing.lower.bound.ex.fmt.txt"), parameterName));
				wse.setErrorCode(Constants.FAULT_ERROR_CODE_CLIENT_DATA);
				wse.setClientFault(true);
				throw wse;
			}
			if (upperValue == null)
			{
				WSException wse = new WSException(MessageFormat.format(rb.getString("DynamicEndpoint.parameter.missing.upper.bound.ex.fmt.txt"), parameterName));
				wse.setErrorCode(Constants.FAULT_ERROR_CODE_CLIENT_DATA);
				wse.setClientFault(true);
				throw wse;
			}
			Double[] range = new Double[2];
			range[0] = lowerValue;
			range[1] = upperValue;
			value = range;
		}
		else if (parameterType == 10) { // timestamp range
			Date lowerValue = null;
			Date upperValue = null;
			
			OMElement lbElement = parameterElement.getFirstChildWithName(new QName(serviceNamespace, lowerBoundName));
			if (lbElement != null)
			{
				String sDate = lbElement.getText();
				lowerValue = Util.parseTimestamp(sDate);
				if (lowerValue == null) {
					WSException wse = new WSException(MessageFormat.format(rb.getString("DynamicEndpoint.parameter.parse.ex.fmt.txt"), parameterName));
					wse.setErrorCode(Constants.FAULT_ERROR_CODE_CLIENT_DATA);
					wse.setClientFault(true);
					throw wse;
				}
			}
			OMElement ubElement = parameterElement.getFirstChildWithName(new QName(serviceNamespace, upperBoundName));
			if (ubElement != null)
			{
				String sDate = ubElement.getText();
				upperValue = Util.parseTimestamp(sDate);
				if (upperValue == null) {
					WSException wse = new WSException(MessageFormat.format(rb.getString("DynamicEndpoint.parameter.parse.ex.fmt.txt"), parameterName));
					wse.setErrorCode(Constants.FAULT_ERROR_CODE_CLIENT_DATA);
					wse.setClientFault(true);
					throw wse;
				}
			}
			if (lowerValue == null)
			{
				WSException wse = new WSException(MessageFormat.format(rb.getString("DynamicEndpoint.parameter.missing.lower.bound.ex.fmt.txt"), parameterName));
				wse.setErrorCode(Constants.FAULT_ERROR_CODE_CLIENT_DATA);
				wse.setClientFault(true);
				throw wse;
			}
			if (upperValue == null)
			{
				WSException wse = new WSException(MessageFormat.format(rb.getString("DynamicEndpoint.parameter.missing.upper.bound.ex.fmt.txt"), parameterName));
				wse.setErrorCode(Constants.FAULT_ERROR_CODE_CLIENT_DATA);
				wse.setClientFault(true);
				throw wse;
			}
			Date[] range = new Date[2];
			range[0] = lowerValue;
			range[1] = upperValue;
			value = range;
		}
		else if (parameterType == 11) { // string range
			// String bounds are taken as text with no parsing, so only a missing bound element can
			// fail.
			String lowerValue = null;
			String upperValue = null;
			
			OMElement lbElement = parameterElement.getFirstChildWithName(new QName(serviceNamespace, lowerBoundName));
			if (lbElement != null)
			{
				lowerValue = lbElement.getText();
			}
			OMElement ubElement = parameterElement.getFirstChildWithName(new QName(serviceNamespace, upperBoundName));
			if (ubElement != null)
			{
				upperValue = ubElement.getText();
			}
			if (lowerValue == null)
			{
				WSException wse = new WSException(MessageFormat.format(rb.getString("DynamicEndpoint.parameter.missing.lower.bound.ex.fmt.txt"), parameterName));
				wse.setErrorCode(Constants.FAULT_ERROR_CODE_CLIENT_DATA);
				wse.setClientFault(true);
				throw wse;
			}
			if (upperValue == null)
			{
				WSException wse = new WSException(MessageFormat.format(rb.getString("DynamicEndpoint.parameter.missing.upper.bound.ex.fmt.txt"), parameterName));
				wse.setErrorCode(Constants.FAULT_ERROR_CODE_CLIENT_DATA);
				wse.setClientFault(true);
				throw wse;
			}
			String[] range = new String[2];
			range[0] = lowerValue;
			range[1] = upperValue;
			value = range;
		}
		else if (parameterType == 13) { // file location
			// The path text is turned into a file location value through the prompt definition,
			// using the JVM default locale.
			String path = parameterElement.getText();
			value = PromptRemoteUtil.constructFileLocationValue(path,parameterMetadata.getPromptDefinition(),Locale.getDefault());
		}
		else if (parameterType == 14) { // data source
			// A single path is wrapped in a one-element array because the data-source builder
			// takes an array.
			String[] dataSourcePaths = {parameterElement.getText()};
			DataProviderInterface dp = new DataProvider(userContext);
			try
			{
				value = PromptRemoteUtil.constructDataSources(dataSourcePaths, dp, parameterMetadata.getPromptDefinition(), Locale.getDefault());
			} 
			catch (ServerConnectionException e)
			{
				throw new WSException(MessageFormat.format(rb.getString("DynamicEndpoint.parameter.construction.ex.fmt.txt"), parameterName), e);
			}
		}
		else if (parameterType == 15) { // SAS library
			String path = parameterElement.getText();
			// A data provider built from the caller's user context is needed to resolve the
			// library location; a connection failure is wrapped with the parameter name.
			DataProviderInterface dp = new DataProvider(userContext);
			try
			{
				value = PromptRemoteUtil.constructSASLibraryLocationValue(path, dp, parameterMetadata.getPromptDefinition(), Locale.getDefault());
			} 
			catch (ServerConnectionException e)
			{
				throw new WSException(MessageFormat.format(rb.getString("DynamicEndpoint.parameter.construction.ex.fmt.txt"), parameterName), e);
			}
		}
		else if (parameterType == 16) { // data source column
			// Each DataSourceItem must have both Path and ItemName; the two lists grow together,
			// so index i in each describes the same column.
			List<String> dataSourcePaths = new ArrayList<String>();
			List<String> itemNames = new ArrayList<String>();
			Iterator<?> iter = parameterElement.getChildrenWithName(new QName(serviceNamespace, "DataSourceItem"));
			while (iter.hasNext())
			{
				OMElement datasourceitemElement = (OMElement) iter.next();

				OMElement pathElement = datasourceitemElement.getFirstChildWithName(new QName(serviceNamespace, "Path"));
				if (pathElement == null) {
					WSException wse = new WSException(MessageFormat.format(rb.getString("DynamicEndpoint.parameter.missing.datasource.path.ex.fmt.txt"), parameterName));
					wse.setErrorCode(Constants.FAULT_ERROR_CODE_CLIENT_DATA);
					wse.setClientFault(true);
					throw wse;
				}
				dataSourcePaths.add(pathElement.getText());
					
				OMElement nameElement = datasourceitemElement.getFirstChildWithName(new QName(serviceNamespace, "ItemName"));
				if (nameElement == null) {
					WSException wse = new WSException(MessageFormat.format(rb.getString("DynamicEndpoint.parameter.missing.datasource.itemname.ex.fmt.txt"), parameterName));
					wse.setErrorCode(Constants.FAULT_ERROR_CODE_CLIENT_DATA);
					wse.setClientFault(true);
					throw wse;
				}
				itemNames.add(nameElement.getText());
			}
			DataProviderInterface dp = new DataProvider(userContext);
			try
			{
				value = PromptRemoteUtil.constructDataSourceColumnValues(dataSourcePaths.toArray(new String[0]), itemNames.toArray(new String[0]), dp, parameterMetadata.getPromptDefinition(), Locale.getDefault());
			} 
			catch (ServerConnectionException e)
			{
				throw new WSException(MessageFormat.format(rb.getString("DynamicEndpoint.parameter.construction.ex.fmt.txt"), parameterName), e);
			}
		}
		else if (parameterType == 17) { // OLAP member
			// UniqueName is required for every OlapMember, while Label is optional.
			List<String> uniqueNames = new ArrayList<String>();
			List<String> labels = new ArrayList<String>();
			Iterator<?> iter = parameterElement.getChildrenWithName(new QName(serviceNamespace, "OlapMember"));
			while (iter.hasNext())
			{
				OMElement olapmemberElement = (OMElement) iter.next();
	
				OMElement uniqueNameElement = olapmemberElement.getFirstChildWithName(new QName(serviceNamespace, "UniqueName"));
				if (uniqueNameElement == null) {
					WSException wse = new WSException(MessageFormat.format(rb.getString("DynamicEndpoint.parameter.missing.olapmember.unqiuename.ex.fmt.txt"), parameterName));
					wse.setErrorCode(Constants.FAULT_ERROR_CODE_CLIENT_DATA);
					wse.setClientFault(true);
					throw wse;
				}
				uniqueNames.add(uniqueNameElement.getText());
	
				String label = null;
				OMElement labelElement = olapmemberElement.getFirstChildWithName(new QName(serviceNamespace, "Label"));
				if (labelElement != null)
				{
					label = labelElement.getText();
				}
				// A null label is still added, keeping labels aligned by index with the unique
				// names.
				labels.add(label);
			}
			value = PromptRemoteUtil.constructOLAPMemberNameValues(uniqueNames.toArray(new String[0]), labels.toArray(new String[0]), parameterMetadata.getPromptDefinition(), Locale.getDefault());
		}
		
		// For any internal type not handled above this is still null.
		return value;
	}
	
	/**
	 * Rebuilds the service WSDL from the current HTTP request's service name, stored processes and
	 * URI; it returns null on any non-HTTP transport, and callers then skip validation.
	 */
	private WsdlDefinition getServiceWsdl() {
		WsdlDefinition wsdlDefinition = null;
		TransportContext transportContext = TransportContextHolder.getTransportContext();
        if (transportContext != null)
        {
                WebServiceConnection webServiceConnection = transportContext.getConnection();
                if (webServiceConnection instanceof HttpServletConnection)
                {
	                HttpServletConnection connection = (HttpServletConnection)webServiceConnection;
	                HttpServletRequest request = connection.getHttpServletRequest();
	                RequestInformation info = Utilities.getRequestInformation(request);
	                wsdlDefinition = _wsdlGenerator.get(info.getServiceName(), info.getStoredProcesses(), info.getUri());
                }
        }
        return wsdlDefinition;
	}
	
	/**
	 * Validates instanceData against the XML schemas embedded in the WSDL. Schema errors and fatal
	 * errors become client-data WSExceptions whose messages depend on isRequest. Transformer, DOM,
	 * stream and IO failures are only logged at debug level, and validation then ends without
	 * error.
	 */
	private void validateInstanceDataWithSchema(final WsdlDefinition wsdlDefinition, final String serviceNamespace, final OMElement instanceData, final boolean isRequest) throws WSException {
		try {
			DOMResult result = new DOMResult();
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			// The WSDL source is copied into a DOM tree so its embedded schema elements can be
			// located by namespace.
			transformer.transform(wsdlDefinition.getSource(), result);
			Node node = result.getNode();
			if (node.getNodeType() == Node.DOCUMENT_NODE) {
				Document document = (Document)node;
				Element root = document.getDocumentElement();
				List<Source> schemas = new ArrayList<Source>();
				// Only the first wsdl:types element is searched; with none, the schema list stays
				// empty.
				NodeList nodeList = root.getElementsByTagNameNS("http://schemas.xmlsoap.org/wsdl/", "types");
				if (nodeList.getLength() > 0) {
					Element types = (Element) nodeList.item(0);
					nodeList = types.getElementsByTagNameNS("http://www.w3.org/2001/XMLSchema", "schema");
					for (int i = 0; i < nodeList.getLength(); i++) {
						Element schema = (Element) nodeList.item(i);
						DOMSource source = new DOMSource(schema);
						String targetNamespace = schema.getAttribute("targetNamespace");
						// Schemas for the common biwebservices namespace or the service namespace
						// are appended in order, while every other schema is inserted at the
						// front, so in the array the others come first.
						if ("http://www.ralnoro.com/xml/namespace/biwebservices".equals(targetNamespace) || serviceNamespace.equals(targetNamespace)) {
							schemas.add(source);
						} else {
							schemas.add(0, source);
						}
					}
				}
				// A WSDL without types still reaches this point, and the schema is then built from
				// an empty source array.
				SchemaFactory schemaFactory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
				Schema schema = schemaFactory.newSchema(schemas.toArray(new Source[0]));
				Validator validator = schema.newValidator();
				// error and fatalError wrap a client-data WSException inside a SAXException
				// because the handler may only throw SAXException; the outer catch unwraps it.
				validator.setErrorHandler(new ErrorHandler() {
					@Override
					public void error(SAXParseException exception) throws SAXException
					{
						String exMsg = null;
						if (isRequest) {
							exMsg = MessageFormat.format(rb.getString("DynamicEndpoint.request.validation.error.fmt.ex.txt"), exception.getMessage());
						}
						else {
							exMsg = MessageFormat.format(rb.getString("DynamicEndpoint.response.validation.error.fmt.ex.txt"), exception.getMessage());
						}
						if (LOG.isDebugEnabled()) {
							LOG.debug(exMsg);
						}
						
						WSException wse = new WSException(exMsg);
						wse.setErrorCode(Constants.FAULT_ERROR_CODE_CLIENT_DATA);
						wse.setClientFault(true);
						
						//We must wrap the WSException for proper upwards propagation
						throw new SAXException(wse);
					}

					@Override
					public void fatalError(SAXParseException exception) throws SAXException
					{
						String exMsg = null;
						if (isRequest) {
							exMsg = MessageFormat.format(rb.getString("DynamicEndpoint.request.validation.fatalError.fmt.ex.txt"), exception.getMessage());
						}
						else {
							exMsg = MessageFormat.format(rb.getString("DynamicEndpoint.response.validation.fatalError.fmt.ex.txt"), exception.getMessage());
						}
						if (LOG.isDebugEnabled()) {
							LOG.debug(exMsg);
						}
						
						WSException wse = new WSException(exMsg);
						wse.setErrorCode(Constants.FAULT_ERROR_CODE_CLIENT_DATA);
						wse.setClientFault(true);
						
						//We must wrap the WSException for proper upwards propagation
						throw new SAXException(wse);
					}

					// Warnings never fail validation; they are only logged, and only when debug
					// logging is on.
					@Override
					public void warning(SAXParseException exception) throws SAXException
					{
						if (LOG.isDebugEnabled()) {
							String logMsg = null;
							if (isRequest) {
								logMsg = MessageFormat.format(rb.getString("DynamicEndpoint.request.validation.warning.fmt.txt"), exception.getMessage());
							}
							else {
								logMsg = MessageFormat.format(rb.getString("DynamicEndpoint.response.validation.warning.fmt.txt"), exception.getMessage());
							}
							LOG.debug(logMsg);
						}
					}
				});
				// The Axiom element is serialized to a string and re-read as a stream source,
				// because the validator needs a JAXP Source.
				StringWriter writer = new StringWriter();
				instanceData.serialize(writer);
				StringReader reader = new StringReader(writer.toString());
				validator.validate(new StreamSource(reader));
			}
		} catch (TransformerFactoryConfigurationError configurationError) {
			if (LOG.isDebugEnabled()){
				LOG.debug("Schema validation exception occurred.", configurationError);
			}
		} catch (TransformerConfigurationException configurationException) {
			if (LOG.isDebugEnabled()){
				LOG.debug("Schema Validation exception occurred.", configurationException);
			}
		} catch (TransformerException transformerException) {
			if (LOG.isDebugEnabled()){
				LOG.debug("Schema validation exception occurred.", transformerException);
			}
		} catch (DOMException domException) {
			if (LOG.isDebugEnabled()){
				LOG.debug("Schema validation exception occurred.", domException);
			}
		} catch (SAXException saxException) {
			if (LOG.isDebugEnabled()){
				LOG.debug("Schema validation exception occurred.", saxException);
			}
			// A SAXException raised by the handler carries the prepared WSException, which is
			// rethrown as is; any other SAX failure, such as an unreadable schema, becomes a new
			// WSException with the parser's message.
			Throwable t = saxException.getCause();
			if (t instanceof WSException) {
				throw (WSException)t;
			} else {
				throw new WSException(MessageFormat.format(rb.getString("DynamicEndpoint.schema.validation.failed.fmt.ex.txt"), saxException.getMessage()));
			}
		} catch (XMLStreamException streamException) {
			if (LOG.isDebugEnabled()){
				LOG.debug("Schema validation exception occurred.", streamException);
			}
		} catch (IOException ioException) {
			if (LOG.isDebugEnabled()){
				LOG.debug("Schema validation exception occurred.", ioException);
			}
		}
	}
	
}
