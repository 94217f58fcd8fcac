/*
 * Spring MVC controller under /rest that runs a generated service or stored process and writes its
 * XML result, or one piece of it, to the HTTP response. Each handler builds an Axiom payload,
 * either from the client's XML body or as an empty element, and passes it to execute, which gets a
 * DynamicAxiomEndpointInvoker from the application context and invokes it by service name. The
 * result is returned whole as a Source or serialized XML, or handed to the static helpers, which
 * use XPath to find a named stream, output parameter or numbered package entry and write it as
 * binary, text or XML. The injected collaborators and the application context must all be set
 * before execute runs, because each invoker it builds receives them.
 */
package com.ralnoro.web.services.controller;

import com.ralnoro.svcs.registry.client.SoapRegistryInterface;
import com.ralnoro.web.services.PlatformServices;
import com.ralnoro.web.services.WSException;
import com.ralnoro.web.services.dao.ConfigDAO;
import com.ralnoro.web.services.dao.StoredProcessDAOInterface;
import com.ralnoro.web.services.maker.ExecuteSPInterface;
import com.ralnoro.web.services.maker.WSGenerationException;
import com.ralnoro.web.services.spring.RequestInformation;
import com.ralnoro.web.services.spring.Utilities;
import com.ralnoro.web.services.spring.endpoint.maker.DynamicAxiomEndpointInvoker;
import com.ralnoro.web.services.spring.endpoint.maker.DynamicAxiomEndpointInvokerInterface;
import com.ralnoro.web.services.spring.endpoint.maker.GeneratedServiceInterface;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.XMLConstants;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.sax.SAXSource;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;
import org.apache.axiom.om.OMNode;
import org.apache.axiom.om.OMOutputFormat;
import org.apache.axiom.om.OMText;
import org.apache.axiom.om.impl.jaxp.OMResult;
import org.apache.axiom.om.impl.serialize.OMXMLReader;
import org.apache.axiom.om.xpath.AXIOMXPath;
import org.jaxen.JaxenException;
import org.jaxen.SimpleVariableContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.stereotype.Controller;
import org.springframework.util.Assert;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.xml.sax.InputSource;

@Controller
@RequestMapping(value = "/rest")
public class RestServiceController implements ApplicationContextAware
{
	/**
	 * Set by the autowired setters at the end of the class. stpDao supplies generated-service
	 * metadata, mainly the target namespace; the other four are handed to every endpoint invoker
	 * that execute builds.
	 */
	protected StoredProcessDAOInterface stpDao;
	protected ExecuteSPInterface executor;
	protected SoapRegistryInterface soapRegistry;
	protected ConfigDAO biwsConfig;
	protected PlatformServices platformServices;
	
	/**
	 * Set once by Spring through setApplicationContext; execute casts it to
	 * ConfigurableApplicationContext to register the invoker bean definition.
	 */
	private ApplicationContext appCtx;

	@Override
	public void setApplicationContext(ApplicationContext appCtx) {
		this.appCtx = appCtx;
	}
	
 /**
  * stpContext is passed to Utilities.getRequestInformation so the stored process path can be found
  * in the request; the trailing "**" in stpMapping lets paths of any depth under it reach the GET
  * and POST handlers.
  */
 private static final String stpContext = "/storedProcesses/";
    private static final String stpMapping = stpContext + "**";

    /**
     * Sends a payload that is just an empty element named by part in the service's target
     * namespace, then wraps the result as a Source so Spring writes it as the response body.
     */
    @ResponseBody
    @RequestMapping(value = "/{generatedService}/{part}", method = RequestMethod.GET)
    public Source getGenServiceWithPart(@PathVariable("generatedService") String generatedService,
                                        @PathVariable("part") String part)
            throws WSGenerationException, WSException, TransformerFactoryConfigurationError, TransformerException
    {
        return SourceForAxiomElement(executeGenServiceWithoutInput(generatedService, part));
    }

    /**
     * The client's XML body is copied into an Axiom tree and sent as the payload; the whole result
     * is returned as a Source.
     */
    @ResponseBody
    @RequestMapping(value = "/{generatedService}", method = RequestMethod.POST)
    public Source postGenService(@PathVariable("generatedService") String generatedService,
                                 @RequestBody Source body)
            throws WSException, TransformerFactoryConfigurationError, TransformerException
    {
        return SourceForAxiomElement(executeWithSourceBody(generatedService, body));
    }
    
    /**
     * The prefix, not the namespace URI, is passed on because the lookup helpers build their XPath
     * steps with that prefix.
     */
    @RequestMapping(value = "/{generatedService}/streams/{stream}", method = RequestMethod.POST)
    public void postGenService(@PathVariable("generatedService") String generatedService,
                               @PathVariable("stream") String stream,
                               @RequestBody Source body,
                               HttpServletResponse response)
            throws WSException, TransformerException, JaxenException, WSGenerationException, TransformerFactoryConfigurationError, XMLStreamException, IOException
    {
        OMElement result = executeWithSourceBody(generatedService, body);
        GeneratedServiceInterface metadata = stpDao.getGeneratedServiceMetadata(generatedService);
        // findNamespace with a null prefix asks for whichever prefix is bound to the target
        // namespace URI in the result element's scope.
        OMNamespace ns = result.findNamespace(metadata.getTargetNamespace(), null);
        String prefix = ns.getPrefix();
        WriteDataTargetToStream(result, stream, prefix, response);
    }

    @RequestMapping(value = "/{generatedService}/parameters/{parameter}", method = RequestMethod.POST)
    public void outputParameter(@PathVariable("generatedService") String generatedService,
                                @PathVariable("parameter") String parameter,
                                @RequestBody Source body,
                                HttpServletResponse response)
            throws WSException, TransformerException, JaxenException, WSGenerationException, XMLStreamException, IOException
    {
        OMElement result = executeWithSourceBody(generatedService, body);
        GeneratedServiceInterface metadata = stpDao.getGeneratedServiceMetadata(generatedService);
        OMNamespace ns = result.findNamespace(metadata.getTargetNamespace(), null);
        String prefix = ns.getPrefix();
        WriteParameterValueToStream(result, parameter, prefix, response);
    }

    @RequestMapping(value = "/{generatedService}/packages/{entry}", method = RequestMethod.POST)
    public void postPackage(@PathVariable("generatedService") String generatedService,
                            @PathVariable("entry") String entry,
                            @RequestBody Source body,
                            HttpServletResponse response)
            throws WSException, TransformerException, JaxenException, WSGenerationException, XMLStreamException, IOException
    {
        OMElement result = executeWithSourceBody(generatedService, body);
        GeneratedServiceInterface metadata = stpDao.getGeneratedServiceMetadata(generatedService);
        OMNamespace ns = result.findNamespace(metadata.getTargetNamespace(), null);
        String prefix = ns.getPrefix();
        WritePackageToStream(result, entry, prefix, response);
    }
    
    /**
     * Unlike the POST handlers, the GET handlers take the prefix from the result root's own
     * namespace instead of looking up the service's target namespace.
     */
    @RequestMapping(value = "/{generatedService}/{part}/parameters/{parameter}", method = RequestMethod.GET)
    public void outputParameter(@PathVariable("generatedService") String generatedService,
                                @PathVariable("part") String part,
                                @PathVariable("parameter") String parameter,
                                HttpServletResponse response)
            throws WSException, TransformerException, JaxenException, WSGenerationException, XMLStreamException, IOException
    {
        OMElement result = executeGenServiceWithoutInput(generatedService, part);
        String nsPrefix = result.getNamespace().getPrefix();
        WriteParameterValueToStream(result, parameter, nsPrefix, response);
    }

    @RequestMapping(value = "/{generatedService}/{part}/packages/{entry}", method = RequestMethod.GET)
    public void getPackage(@PathVariable("generatedService") String generatedService,
                           @PathVariable("part") String part,
                           @PathVariable("entry") String entry,
                           HttpServletResponse response)
            throws WSException, TransformerException, JaxenException, WSGenerationException, XMLStreamException, IOException
    {
        OMElement result = executeGenServiceWithoutInput(generatedService, part);
        String nsPrefix = result.getNamespace().getPrefix();
        WritePackageToStream(result, entry, nsPrefix, response);
    }

    @RequestMapping(value = "/{generatedService}/{part}/streams/{stream}", method = RequestMethod.GET)
    public void writeStream(@PathVariable("generatedService") String generatedService,
                            @PathVariable("part") String part,
                            @PathVariable("stream") String stream,
                            HttpServletResponse response)
            throws WSException, TransformerException, JaxenException, WSGenerationException, TransformerFactoryConfigurationError, XMLStreamException, IOException
    {
        OMElement result = executeGenServiceWithoutInput(generatedService, part);
        GeneratedServiceInterface metadata = stpDao.getGeneratedServiceMetadata(generatedService);
        OMNamespace ns = result.findNamespace(metadata.getTargetNamespace(), null);
        String prefix = ns.getPrefix();
        WriteDataTargetToStream(result, stream, prefix, response);
    }

    /**
     * Lowercased names of these constants are the path segments "streams", "parameters" and
     * "packages" that getChildResource matches; the declaration order sets the order in which they
     * are tried.
     */
    private static enum OutputResources
    {
        STREAMS, PARAMETERS, PACKAGES
    }

    /**
     * Checks whether the single stored process path ends in "<type>/<name>" for the given type; on
     * a match it returns the name and replaces the path in info with the path minus both segments,
     * otherwise it returns null and leaves info untouched. Example with "streams":
     * "/Shared/Report/streams/out" has its last slash at 22 and the one before at 14; the segment
     * 15 to 22 is "streams", the name is "out", and the path becomes "/Shared/Report".
     */
    private static String getChildResource(RequestInformation info, OutputResources resource)
    {
        // Assert.isTrue throws IllegalArgumentException when there are zero or several stored
        // processes.
        Assert.isTrue(info.getStoredProcesses().size() == 1, "Expected 1 stored process");
        String storedProcessPath = info.getStoredProcesses().iterator().next();
        String resourceType = resource.toString().toLowerCase();
        int lastSlashLoc = storedProcessPath.lastIndexOf('/');

        //If the path ends with <resource type>/<name>, this is a request for a single output resource
        if(lastSlashLoc > 0 && lastSlashLoc < storedProcessPath.length() - 1)
        {
            int precedingSlashLoc = storedProcessPath.lastIndexOf('/', lastSlashLoc - 1);
            // The pre-increment moves the start index past the slash onto the type segment;
            // requiring the slash to be past index 0 means a two-segment path such as
            // "/streams/out" is never split.
            if(precedingSlashLoc > 0 && ++precedingSlashLoc < lastSlashLoc)
            {
                String subResource = storedProcessPath.substring(precedingSlashLoc, lastSlashLoc);
                if(subResource.equals(resourceType))
                {
                    String resourceName = storedProcessPath.substring(lastSlashLoc + 1);
                    // precedingSlashLoc - 1 is the slash in front of the type segment, so the
                    // trailing slash is dropped along with the two segments.
                    storedProcessPath = storedProcessPath.substring(0, precedingSlashLoc - 1);
                    info.setStoredProcesses(Collections.singleton(storedProcessPath));

                    return resourceName;
                }
            }
        }
        return null;
    }

    /**
     * Dispatches to the helper for the matched resource type; callers only reach it with a
     * non-null type, so the switch needs no default.
     */
    private static void writeResourceToStream(OMElement result, String nsPrefix, OutputResources resourceType, String resourceName, HttpServletResponse response)
            throws JaxenException, TransformerFactoryConfigurationError, TransformerException, XMLStreamException, IOException
    {
        switch(resourceType)
        {
            case STREAMS:
                WriteDataTargetToStream(result, resourceName, nsPrefix, response);
                break;

            case PARAMETERS:
                WriteParameterValueToStream(result, resourceName, nsPrefix, response);
                break;

            case PACKAGES:
                WritePackageToStream(result, resourceName, nsPrefix, response);
                break;
        }
    }

    /**
     * Stored-process counterpart of the /rest handlers: finds an optional output resource at the
     * end of the path, executes the remaining path, then writes either that resource or the whole
     * result.
     */
    private void processStoredProcessRequest(HttpServletRequest request, HttpServletResponse response, Source body)
            throws WSException, TransformerException, XMLStreamException, IOException, JaxenException, TransformerFactoryConfigurationError
    {
        RequestInformation info = Utilities.getRequestInformation(request, stpContext);
        String requestedResourceName = null;
        OutputResources reqResourceType = null;
        // The break is required: a successful getChildResource has already shortened the path in
        // info, and a later call could strip another pair of segments off it.
        for (OutputResources resourceType : OutputResources.values())
        {
            requestedResourceName = getChildResource(info, resourceType);
            if(requestedResourceName != null)
            {
                reqResourceType = resourceType;
                break;
            }
        }

        Set<String> storedProcesses = info.getStoredProcesses();

        // Checked again because getChildResource may have replaced the set with the trimmed path.
        Assert.isTrue(storedProcesses.size() == 1, "Expected 1 Stored Process");

        String storedProcessPath = storedProcesses.iterator().next();
        OMElement result = null;
        // GET requests pass a null body, so they fall through to an empty payload named after the
        // service in a fixed namespace.
        if(body != null)
        {
            result = executeWithSourceBody(storedProcessPath, body);
        }
        else
        {
            OMFactory omFactory = OMAbstractFactory.getOMFactory();
            QName payloadName = new QName("http://www.ralnoro.com/xml/namespace/biwebservices", info.getServiceName());
            OMElement payload = omFactory.createOMElement(payloadName);
            result = execute(storedProcessPath, payload);
        }

        // When the result root has no namespace the prefix is empty, and the lookup helpers then
        // build unprefixed XPath steps.
        String nsPrefix = (result.getNamespace() != null) ? result.getNamespace().getPrefix() : "";
        if (reqResourceType == null)
        {
            response.setContentType("text/xml");
            // serializeAndConsume streams the tree out as it is read, so the result cannot be used
            // again after this call.
            result.serializeAndConsume(response.getOutputStream());
        }
        else
        {
            writeResourceToStream(result, nsPrefix, reqResourceType, requestedResourceName, response);
        }
    }

    @RequestMapping(value = stpMapping, method = RequestMethod.GET)
    public void getStoredProcess(HttpServletRequest request, HttpServletResponse response)
            throws WSGenerationException, WSException, TransformerFactoryConfigurationError, TransformerException, XMLStreamException, JaxenException, IOException
    {
        processStoredProcessRequest(request, response, null);
    }

    @RequestMapping(value = stpMapping, method = RequestMethod.POST)
    public void postStoredProcess(@RequestBody Source body, HttpServletRequest request, HttpServletResponse response)
            throws WSGenerationException, WSException, TransformerFactoryConfigurationError, TransformerException, JaxenException, XMLStreamException, IOException
    {
        processStoredProcessRequest(request, response, body);
    }

    /**
     * An identity transformer copies the client Source into an Axiom tree via OMResult, and its
     * root element becomes the payload; a null body gives a null payload. A new TransformerFactory
     * is created on every call.
     */
    private OMElement executeWithSourceBody(String storedProcess, Source body) throws TransformerException, WSException
    {
        OMElement payloadElement = null;
        TransformerFactory factory = TransformerFactory.newInstance();
        // The body comes from the client, so external entities must not be resolved
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        Transformer transformer = factory.newTransformer();
        if(body != null)
        {
            OMResult omResult = new OMResult();
            transformer.transform(body, omResult);
            payloadElement = omResult.getRootElement();
        }
        return execute(storedProcess, payloadElement);
    }

    /**
     * The part name becomes the local name of an empty request element in the service's target
     * namespace, for example part "run" gives an empty "run" element in that namespace.
     */
    protected OMElement executeGenServiceWithoutInput(String generatedService,
                                                      String part)
            throws WSGenerationException, WSException
    {
        OMFactory omFactory = OMAbstractFactory.getOMFactory();
        GeneratedServiceInterface metadata = stpDao.getGeneratedServiceMetadata(generatedService);
        QName payloadName = new QName(metadata.getTargetNamespace(), part);
        OMElement payload = omFactory.createOMElement(payloadName);
        return execute(generatedService, payload);
    }

    /**
     * Registers a bean definition for DynamicAxiomEndpointInvoker, named by its class name and
     * carrying the four collaborators, on every call, then fetches the bean from the context. If
     * any step there throws, the catch builds the invoker by hand with the same four
     * collaborators, so the call still goes ahead. The invoker is then called with the service
     * name, "UTF-8" and a default OMOutputFormat.
     */
    protected OMElement execute(String serviceName, OMElement payload)
            throws WSException
    {
        DynamicAxiomEndpointInvokerInterface endpoint = null;
        try{
        ConfigurableApplicationContext configAppCtx = (ConfigurableApplicationContext)appCtx;
		DefaultListableBeanFactory beanFactory = (DefaultListableBeanFactory)configAppCtx.getBeanFactory();
		BeanDefinitionBuilder dynamicInvokerBean = BeanDefinitionBuilder.rootBeanDefinition(DynamicAxiomEndpointInvoker.class);
		dynamicInvokerBean.addPropertyValue("soapRegistry", soapRegistry);
		dynamicInvokerBean.addPropertyValue("executor",executor);
		dynamicInvokerBean.addPropertyValue("configDAO", biwsConfig);
		dynamicInvokerBean.addPropertyValue("platformServices", platformServices);
		beanFactory.registerBeanDefinition(DynamicAxiomEndpointInvoker.class.getName(), dynamicInvokerBean.getBeanDefinition());
		
		endpoint = (DynamicAxiomEndpointInvokerInterface) appCtx.getBean(DynamicAxiomEndpointInvoker.class.getName());
		}catch (Throwable t){

			DynamicAxiomEndpointInvoker endpointImpl = new DynamicAxiomEndpointInvoker();
			endpointImpl.setSoapRegistry(soapRegistry);
			endpointImpl.setExecutor(executor);
			endpointImpl.setConfigDAO(biwsConfig);
			endpointImpl.setPlatformServices(platformServices);
			endpoint = endpointImpl;

		}
        OMOutputFormat outputFormat = new OMOutputFormat();
        return endpoint.invokeWithServiceName(payload, serviceName, "UTF-8", outputFormat);
    }

    /**
     * OMXMLReader emits SAX events from the element's tree; the InputSource is empty because the
     * reader takes its data from the element rather than from that input.
     */
    public static Source SourceForAxiomElement(OMElement element) throws TransformerFactoryConfigurationError, TransformerException
    {
        return new SAXSource(new OMXMLReader(element), new InputSource());
    }

    public static Source GetStreamByName(OMElement element, String streamName, String nsPrefix)
            throws JaxenException, TransformerFactoryConfigurationError, TransformerException
    {
       return SourceForAxiomElement(GetStreamElementByName(element, streamName, nsPrefix));
    }

    public static OMElement GetStreamElementByName(OMElement element, String streamName, String nsPrefix)
            throws JaxenException, TransformerFactoryConfigurationError, TransformerException
    {
        // A null or empty prefix gives unprefixed steps; any other prefix gets its colon here.
        nsPrefix = ((nsPrefix != null) && (!nsPrefix.equals(""))) ? nsPrefix + ":" : "";
        AXIOMXPath xpath = new AXIOMXPath(element, "//"+nsPrefix+"Streams/*[local-name()=$streamName and namespace-uri()=namespace-uri(..)]/"+nsPrefix+"Value");
        SimpleVariableContext variables = new SimpleVariableContext();
        variables.setVariableValue("streamName", streamName);
        xpath.setVariableContext(variables);
        Object node = xpath.selectSingleNode(element);

        if(node instanceof OMElement)
        {
            return (OMElement)node;
        }

        return null;
    }

    /**
     * Same lookup pattern as GetStreamElementByName, but under Parameters and without the Value
     * step, so the parameter element itself is returned, or null.
     */
    public static OMElement GetParameterByName(OMElement element, String parameterName, String nsPrefix)
            throws JaxenException
    {
        nsPrefix = ((nsPrefix != null) && (!nsPrefix.equals(""))) ? nsPrefix + ":" : "";
        AXIOMXPath xpath = new AXIOMXPath(element, "//"+nsPrefix+"Parameters/*[local-name()=$parameterName and namespace-uri()=namespace-uri(..)]");
        SimpleVariableContext variables = new SimpleVariableContext();
        variables.setVariableValue("parameterName", parameterName);
        xpath.setVariableContext(variables);
        Object node = xpath.selectSingleNode(element);
        if(node instanceof OMElement)
        {
            return (OMElement)node;
        }

        return null;
    }

    /**
     * Entries are matched through a fixed namespace bound to an internal prefix, so the caller's
     * prefix plays no part. itemNumber is a zero-based index into all Entry elements in document
     * order; an index past the end gives null.
     */
    public static OMElement getPackageEntry(OMElement element, int itemNumber)
            throws JaxenException
    {
        //We can just ignore the prefixes
        AXIOMXPath xpath = new AXIOMXPath(element, "//biws_intern_p:Package/biws_intern_p:Entries/biws_intern_p:Entry");
        xpath.addNamespace("biws_intern_p", "http://support.ralnoro.com/xml/namespace/biwebservices/attachments-9.2");
        List<?> xpathResults = xpath.selectNodes(element);
        // The negative-index check runs only after the XPath has been evaluated, and it throws
        // IllegalArgumentException.
        Assert.isTrue(itemNumber > -1, "Requested package entry index should be positive");
        if(itemNumber < xpathResults.size())
        {
            return (OMElement)xpathResults.get(itemNumber);
        }
        return null;
    }

    /**
     * entry must be a decimal integer, or Integer.parseInt throws NumberFormatException; a missing
     * index sends 404. A BINARYFILE entry with a stream element that has a value child is written
     * from that value, with the stream's contentType; any other entry is written whole as XML.
     */
    public static void WritePackageToStream(OMElement element, String entry, String nsPrefix, HttpServletResponse response) throws JaxenException, XMLStreamException, IOException
    {
        int entryNumber = Integer.parseInt(entry);
        OMElement packageEntry = getPackageEntry(element, entryNumber);
        if (packageEntry == null)
        {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "Package entry at index " + entryNumber + " was not found in the result");
            return;
        }

        boolean wroteStream = false;
        String entryType = packageEntry.getAttributeValue(new QName("type"));
        if("BINARYFILE".equals(entryType))
        {
            OMElement streamEl = packageEntry.getFirstElement();
            if(streamEl != null)
            {
                String contentType = streamEl.getAttributeValue(new QName("contentType"));

                OMElement valueEl = streamEl.getFirstElement();
                if(valueEl != null)
                {
                    wroteStream = true;
                    WriteOMElementToResponse(valueEl, contentType, response);
                }
            }
        }

        if(!wroteStream)
        {
            WriteOMElementToResponse(packageEntry, null, response);
        }
    }

    /**
     * A missing parameter sends 404. Otherwise the element's first child must be a text node, or
     * Assert throws; an empty parameter element has no first child and also fails. The text is
     * written as text/plain through the response writer.
     */
    public static void WriteParameterValueToStream(OMElement element, String parameterName, String nsPrefix, HttpServletResponse response) throws JaxenException, XMLStreamException, IOException
    {
        OMElement parmEl = GetParameterByName(element, parameterName, nsPrefix);
        if(parmEl == null)
        {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "Parameter " + parameterName + " was not found in the result");
            return;
        }
        OMNode firstChild = parmEl.getFirstOMChild();
        Assert.isTrue(firstChild instanceof OMText, "Expected output parameter to have text value");
        response.setContentType("text/plain");
        response.getWriter().write(((OMText)firstChild).getText());
    }

    /**
     * When the element's first child is a binary text node backed by a
     * javax.activation.DataHandler, its bytes are copied as the response body with the given
     * content type, or application/octet-stream when none is given. Anything else is serialized as
     * XML with the given content type, or text/xml.
     */
    public static void WriteOMElementToResponse(OMElement element, String contentType, HttpServletResponse response) throws XMLStreamException, IOException
    {
        OMNode firstChild = element.getFirstOMChild();

        boolean wroteBinary = false;
        if(firstChild instanceof OMText)
        {
            OMText text = (OMText)firstChild;
            if(text.isBinary())
            {
                Object dataHandlerObj = text.getDataHandler();
                if(dataHandlerObj instanceof javax.activation.DataHandler)
                {
                    if(contentType != null)
                    {
                        response.setContentType(contentType);
                    }
                    else
                    {
                        response.setContentType("application/octet-stream");
                    }
                    OutputStream outputStream = response.getOutputStream();
                    // The flag is set before copying so the XML serialization below never writes
                    // the element after the bytes.
                    wroteBinary = true;
                    InputStream binaryData = ((javax.activation.DataHandler)dataHandlerObj).getInputStream();
                    // The data is copied in 32 KB chunks, so large attachments are never held
                    // whole in memory; the input is closed even when writing fails.
                    try
                    {
                        byte[] buffer = new byte[32768];
                        int readLen = 0;
                        while((readLen = binaryData.read(buffer)) != -1)
                        {
                            outputStream.write(buffer, 0, readLen);
                        }
                    }
                    finally
                    {
                        binaryData.close();
                    }
                }
            }
        }

        // Reached for non-binary content: plain text, child elements or no children are all sent
        // as serialized XML.
        if(element != null && !wroteBinary)
        {
            if(contentType != null)
            {
                response.setContentType(contentType);
            }
            else
            {
                response.setContentType("text/xml");
            }
            element.serializeAndConsume(response.getOutputStream());
        }
    }

    /**
     * Sends 404 when no matching Value element exists. The content type is read from the
     * contentType attribute of the Value element's parent, the named stream element, and may be
     * null, which WriteOMElementToResponse then replaces with a default.
     */
    public static void WriteDataTargetToStream(OMElement element, String streamName, String nsPrefix, HttpServletResponse response) throws JaxenException, TransformerFactoryConfigurationError, TransformerException, XMLStreamException, IOException
    {
        OMElement valueElement = GetStreamElementByName(element, streamName, nsPrefix);
        if(valueElement == null)
        {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "Stream " + streamName + " was not found in the result");
            return;
        }
        String contentType = ((OMElement)valueElement.getParent()).getAttributeValue(new QName("contentType"));
        WriteOMElementToResponse(valueElement, contentType, response);
    }
    
	/**
	 * These setters are autowired by type, and every collaborator must be set before the first
	 * request reaches execute.
	 */
	@Autowired
	public void setStpDao(StoredProcessDAOInterface stpDao) {
		this.stpDao = stpDao;
	}

	@Autowired
	public void setExecutor(ExecuteSPInterface executor) {
		this.executor = executor;
	}

	@Autowired
	public void setSoapRegistry(SoapRegistryInterface soapRegistry) {
		this.soapRegistry = soapRegistry;
	}

	@Autowired
	public void setBiwsConfig(ConfigDAO biwsConfig) {
		this.biwsConfig = biwsConfig;
	}

	@Autowired
	public void setPlatformServices(PlatformServices platformServices) {
		this.platformServices = platformServices;
	}

}
