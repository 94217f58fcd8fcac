package com.ralnoro.web.services.spring;

import com.ralnoro.framework.annotation.services.ServerEnvironment;
import com.ralnoro.web.services.dao.StoredProcessDAOInterface;
import com.ralnoro.web.services.maker.BindingHelper;
import com.ralnoro.web.services.maker.SPMetadata;
import com.ralnoro.web.services.maker.SchemaHelper;
import com.ralnoro.web.services.maker.WSGenerationException;
import com.ralnoro.web.services.spring.endpoint.maker.GeneratedServiceInterface;

import java.util.List;
import java.util.Set;

import javax.wsdl.Definition;
import javax.wsdl.Types;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.ExtensionRegistry;
import javax.wsdl.extensions.schema.Schema;
import javax.wsdl.factory.WSDLFactory;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.apache.ws.commons.schema.XmlSchema;
import org.apache.ws.commons.schema.XmlSchemaCollection;
import org.apache.ws.commons.schema.XmlSchemaForm;
import org.apache.ws.commons.schema.XmlSchemaSerializer;
import org.apache.ws.commons.schema.constants.Constants;
import org.apache.ws.commons.schema.utils.NamespaceMap;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.stereotype.Service;
import org.springframework.ws.wsdl.WsdlDefinition;
import org.springframework.ws.wsdl.wsdl11.Wsdl4jDefinition;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;

/**
 * The WsdlGenerator is responsible for generating the WSDL definition to
 * represent the web service. If multiple stored processes are supplied,
 * it will output a WSDL to service all stored processes.
 */
@ServerEnvironment
@Service
public class WsdlGenerator implements WsdlGeneratorInterface {
	protected StoredProcessDAOInterface stpDAO;
    protected SchemaHelper schemaHelper;
    /**
     * Built only once per generator. It stays null if the parser configuration fails, because that
     * error is logged and not rethrown.
     */
    protected Document domDoc;
    private static final Logger LOGGER = Logger.getLogger(WsdlGenerator.class);

    public WsdlGenerator(){
	    DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
	    // Namespace awareness is needed so the document's root element carries the XML Schema
	    // namespace.
	    docBuilderFactory.setNamespaceAware(true);
	    docBuilderFactory.setIgnoringElementContentWhitespace(true);
	    DocumentBuilder docBuilder;
	    try {
			docBuilder = docBuilderFactory.newDocumentBuilder();
			DOMImplementation domImpl = docBuilder.getDOMImplementation();
			domDoc = domImpl.createDocument(Constants.XSD_SCHEMA.getNamespaceURI(), "schema", null);
		} catch (ParserConfigurationException e) {
			LOGGER.error("Could not instantiate DOM document builder",e);		
		}
    }

	public StoredProcessDAOInterface getStpDAO() {
        return stpDAO;
    }

    @Autowired
    @Required
    public void setStpDAO(StoredProcessDAOInterface stpDAO) {
        this.stpDAO = stpDAO;
    }
    
    @Autowired
    public void setSchemaHelper(SchemaHelper helper){
        this.schemaHelper = helper;
    }


   
    /**
     * Adds the XML schema type system to the supplied WSDL definition
     * with the help of  com.ralnoro.web.services.maker.SchemaHelper 
     * implementation class instance {@link SchemaHelper}
     * @param definition  WSDL definition which will be populated with the 
     * 			generated XML schema type system
     * @param registry	  WSDL extensibility element factory
     * @param targetNamespace the WSDL target namespace
     * @param storedProcesses stored process objects for which we will
     * 		create the schema types.
     * @throws WSGenerationException
     * @throws WSDLException
     */
    protected void addTypes(Definition definition, ExtensionRegistry registry,
            String targetNamespace, List<SPMetadata> storedProcesses) throws WSGenerationException, WSDLException {
    	//XML schema org.apache.ws.commons.schema object requires a namespace map. Here we create it with the default namespaces
    	NamespaceMap nsList = new NamespaceMap();
    	// The tns and xsd prefixes must be on both the collection and the schema so that
    	// serialized type references resolve.
    	nsList.add("tns", targetNamespace);
    	nsList.add("xsd", Constants.XSD_SCHEMA.getNamespaceURI());

    	XmlSchemaCollection xmlSchemaCol = new XmlSchemaCollection();
    	xmlSchemaCol.setNamespaceContext(nsList);

    	XmlSchema targetSchema = new XmlSchema(targetNamespace,
    			xmlSchemaCol);
    	targetSchema.setNamespaceContext(nsList);
    	targetSchema.setTargetNamespace(targetNamespace);
    	// Qualified element form puts local elements in the target namespace, which matches the
    	// tns-prefixed references.
    	targetSchema.setElementFormDefault(new XmlSchemaForm("qualified"));
        
        Types types = definition.createTypes();

        // The helper adds types to targetSchema and may register imported schemas in xmlSchemaCol.
        // All of them are emitted below.
        schemaHelper.createSchema(storedProcesses, targetSchema, xmlSchemaCol);

        //Add the schema (the new one and any imported ones to the wsdl)
    	for (XmlSchema schema : xmlSchemaCol.getXmlSchemas()){
            //Skip the XML Schema namespace itself
            if(!"http://www.w3.org/2001/XMLSchema".equals(schema.getTargetNamespace())){
                Schema schemaExtension = (Schema)registry.createExtension(Types.class, Constants.XSD_SCHEMA);
                try {
                    // Each schema is serialized to DOM and inserted as an xsd:schema element
                    // inside wsdl:types.
                    schemaExtension.setElement(schema.getSchemaDocument().getDocumentElement());
                } catch (XmlSchemaSerializer.XmlSchemaSerializerException e) {
                    throw new WSGenerationException("Error serializing a schema", e);
                }
                types.addExtensibilityElement(schemaExtension);
            }
        }
        // Types are set only once every schema has been added, so a failure partway through leaves
        // the definition without types.
        definition.setTypes(types);
    }
    
    /**
     * Returns the WsdlDefinition for either a wsdl:service or soap:address location
     * based on the passed list of stored process paths or the metadata of the
     * named generated service
     */
    public WsdlDefinition get(String serviceName, Set<String> storedProcessPaths, String executionUri){
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Got WSDL request for " + executionUri);
        }
        //Default target namespace, replaced by a generated service's own namespace
        String targetNamespace = "http://www.ralnoro.com/xml/namespace/biwebservices";
        //Wsdl4j definition object that we're building and returning
        Wsdl4jDefinition wsdl4definition = new Wsdl4jDefinition();
        try {
        	List<SPMetadata> storedProcesses;
        	// Explicit paths take precedence. A null set means the WSDL is built for a named
        	// generated service.
        	if(storedProcessPaths!=null){
        		storedProcesses = stpDAO.getStoredProcessMetadata(storedProcessPaths);
        		// This only warns and then continues, and every returned entry is still passed on
        		// to addTypes and addBindings.
        		if (storedProcesses.size() > 1) {
        			LOGGER.warn(String.format("Retrieved more than one metadata definition for a single stored process path (%s), using the first result", storedProcessPaths));
        		}
        	}else{
        		//No stored process paths given: use the generated service's metadata
        		GeneratedServiceInterface service = stpDAO.getGeneratedServiceMetadata(serviceName);
        		// In this branch the service's own target namespace replaces the default one.
        		storedProcesses = service.getStoredProcesses();
        		targetNamespace = service.getTargetNamespace();
        	}
            // No metadata found is reported as null instead of an exception, and the caller does
            // not cache a null result.
            if (storedProcesses.size() < 1){
                WSGenerationException exception = new WSGenerationException(String.format("Could not obtain stored process metadata for stored process path (%s)", storedProcessPaths));
                LOGGER.error(exception);
                return null;
            }
            //Start building the WSDL with Wsdl4j
            WSDLFactory factory = WSDLFactory.newInstance();
            final ExtensionRegistry registry = factory.newPopulatedExtensionRegistry();
            final Definition definition = factory.newDefinition();
            wsdl4definition.setDefinition(definition);
            // These prefixes must be declared before the types and bindings that use them are
            // added.
            definition.addNamespace("tns", targetNamespace);
            definition.addNamespace("soap", "http://schemas.xmlsoap.org/wsdl/soap/");
            definition.setTargetNamespace(targetNamespace);
            // Types are added before bindings, so that the bindings can refer to the schema
            // elements.
            addTypes(definition, registry, targetNamespace, storedProcesses);
            BindingHelper.addBindings(definition, registry, serviceName, targetNamespace, storedProcesses, executionUri);
        } catch (WSDLException e) {
            // Generation failures are logged and turned into null, so the servlet answers as if no
            // WSDL exists.
            LOGGER.error("Could not generate WSDL for " + storedProcessPaths, e);
            return null;
        } catch (WSGenerationException e) {
            LOGGER.error("Could not generate WSDL for " + storedProcessPaths, e);
            return null;
        }
        return wsdl4definition;
    }
}
