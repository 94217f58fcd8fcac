package com.ralnoro.web.services.maker;

import com.ralnoro.services.storedprocess.metadata.DataTable;
import com.ralnoro.services.storedprocess.metadata.OutputParameter;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;

import org.apache.log4j.Logger;
import org.apache.ws.commons.schema.XmlSchema;
import org.apache.ws.commons.schema.XmlSchemaAll;
import org.apache.ws.commons.schema.XmlSchemaAny;
import org.apache.ws.commons.schema.XmlSchemaAttribute;
import org.apache.ws.commons.schema.XmlSchemaChoice;
import org.apache.ws.commons.schema.XmlSchemaCollection;
import org.apache.ws.commons.schema.XmlSchemaComplexType;
import org.apache.ws.commons.schema.XmlSchemaContentProcessing;
import org.apache.ws.commons.schema.XmlSchemaElement;
import org.apache.ws.commons.schema.XmlSchemaEnumerationFacet;
import org.apache.ws.commons.schema.XmlSchemaForm;
import org.apache.ws.commons.schema.XmlSchemaGroupBase;
import org.apache.ws.commons.schema.XmlSchemaImport;
import org.apache.ws.commons.schema.XmlSchemaObject;
import org.apache.ws.commons.schema.XmlSchemaSequence;
import org.apache.ws.commons.schema.XmlSchemaSimpleContent;
import org.apache.ws.commons.schema.XmlSchemaSimpleContentExtension;
import org.apache.ws.commons.schema.XmlSchemaSimpleType;
import org.apache.ws.commons.schema.XmlSchemaSimpleTypeRestriction;
import org.apache.ws.commons.schema.XmlSchemaSimpleTypeUnion;
import org.apache.ws.commons.schema.XmlSchemaType;
import org.apache.ws.commons.schema.XmlSchemaUse;
import org.apache.ws.commons.schema.constants.Constants;
import org.apache.ws.commons.schema.utils.NamespaceMap;
import org.apache.ws.commons.schema.utils.NamespacePrefixList;

/**
 * Builds the XML schema type system of a generated web service. For every stored process it adds
 * to the target schema the request element <code>{tns}operation</code> and the response element
 * <code>{tns}operationResponse</code>, shaped as DynamicAxiomEndpointInvoker reads the request and
 * writes the response when it is not in .NET mode.
 * <p>
 * The request holds, each optional and in this order, <code>parameters</code> (one element per
 * prompt), <code>streams</code> (one element per input stream), <code>sourceTables</code> and
 * <code>targetTables</code> (one element per input or output table). The children of each of these
 * may come in any order, as the invoker looks them up by name.
 * <p>
 * The response holds <code>operationResult</code> with, each optional and in the order the invoker
 * adds them, <code>Parameters</code>, the result package <code>{attachments}Package</code>,
 * <code>Streams</code> and <code>Tables</code>. The result package is declared in a second schema
 * of the collection, in the attachments namespace, which the target schema imports.
 * <p>
 * Element names are the prompt, stream, table and parameter names as the metadata gives them, so
 * each must be an XML name without a colon; otherwise no schema can describe the messages and a
 * WSGenerationException is thrown.
 */
public class SchemaHelper {

    private static final Logger LOGGER = Logger.getLogger(SchemaHelper.class);

    /**
     * The namespace of the result package elements.
     */
    public static final String ATTACHMENTS_NS = MakerConstants.ATTACHMENTS_NS;

    /**
     * The preferred prefix for the attachments namespace; the invoker writes the package with it.
     */
    private static final String ATTACHMENTS_PREFIX = "p";

    /**
     * The XSD namespace, declared as "xsd" in both the target and the attachments schema.
     */
    private static final String XSD_NS = Constants.XSD_SCHEMA.getNamespaceURI();

    /**
     * Names of the simple types added to the target schema for typed prompt values that may also
     * be empty, because an element with a missing value has no content.
     */
    private static final String INT_OR_EMPTY = "intOrEmpty";
    private static final String DOUBLE_OR_EMPTY = "doubleOrEmpty";
    private static final String DATETIME_OR_EMPTY = "dateTimeOrEmpty";
    private static final String BOOLEAN_OR_EMPTY = "booleanOrEmpty";

    /**
     * Names of the named types of the attachments schema.
     */
    private static final String PACKAGE_TYPE = "PackageType";
    private static final String ENTRY_TYPE = "EntryType";
    private static final String HTMLENTRY_TYPE = "HtmlEntryType";
    private static final String HTMLITEM_TYPE = "HtmlItemType";
    private static final String STREAM_TYPE = "StreamType";

    /**
     * Name of the _WEBOUT stream element in the response. It is reserved before the declared
     * output streams, so a declared stream of this name is dropped.
     */
    private static final String WEBOUT = "_WEBOUT";

    public SchemaHelper() {
    }

    /**
     * Adds the request and response elements of each stored process to the target schema. When a
     * stored process is package capable, the attachments schema is added to the collection (once)
     * and imported by the target schema.
     *
     * @param storedProcesses the stored processes of the service; each one is an operation
     * @param targetSchema the schema of the service's target namespace; its namespace context
     *        must be a prefix list (the tns and xsd prefixes are expected there)
     * @param collection the collection the target schema belongs to
     * @throws WSGenerationException when an operation name is given twice, when a name from the
     *         metadata cannot be an element name, or when the schema objects cannot be built
     */
    public void createSchema(List<SPMetadata> storedProcesses, XmlSchema targetSchema, XmlSchemaCollection collection) throws WSGenerationException {
        if (storedProcesses == null || targetSchema == null || collection == null) {
            throw new WSGenerationException("Cannot create a schema without stored processes, target schema and schema collection");
        }
        String targetNamespace = targetSchema.getTargetNamespace();
        // Rejected because every element and named type is qualified by this namespace. An empty
        // one would leave them all in no namespace.
        if (targetNamespace == null || targetNamespace.length() == 0) {
            throw new WSGenerationException("The target schema has no target namespace");
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Creating schema for " + storedProcesses.size() + " stored process(es) in namespace " + targetNamespace);
        }

        try {
            // Must come before declarePrefix. The schema's context may be swapped for a modifiable
            // copy, and prefixes added to the old one would be lost.
            NamespaceMap namespaces = getNamespaceMap(targetSchema);
            declarePrefix(namespaces, "tns", targetNamespace);
            declarePrefix(namespaces, "xsd", XSD_NS);

            // The global element names already in the schema, plus the ones added below: two
            // stored processes with the same operation name would describe one element twice.
            Set<String> globalNames = new HashSet<String>();
            // Counts the global elements the schema already has, so an operation cannot take the
            // name of one of them.
            Iterator<?> names = targetSchema.getElements().getNames();
            while (names.hasNext()) {
                globalNames.add(((QName) names.next()).getLocalPart());
            }

            // All stored processes are scanned first, so the import and prefix are added once,
            // before any package reference is built.
            boolean packageCapable = false;
            for (SPMetadata spMetadata : storedProcesses) {
                if (spMetadata.isPackageCapable()) {
                    packageCapable = true;
                }
            }
            if (packageCapable) {
                // Otherwise getAttachmentsSchema would return the target schema itself, add the
                // package types to it and make it import its own namespace.
                if (ATTACHMENTS_NS.equals(targetNamespace)) {
                    throw new WSGenerationException("The target namespace " + targetNamespace + " is reserved for result packages");
                }
                XmlSchema attachmentsSchema = getAttachmentsSchema(collection);
                addImport(targetSchema, attachmentsSchema);
                declarePrefix(namespaces, ATTACHMENTS_PREFIX, ATTACHMENTS_NS);
            }

            for (SPMetadata spMetadata : storedProcesses) {
                String operationName = spMetadata.getOperationName();
                // Checked because the request, response and result element names all derive from
                // it.
                checkName(operationName, "operation", spMetadata);
                String responseName = Util.getElementNameForResponse(operationName);
                // Both names are reserved together. A request name equal to another operation's
                // response name also fails here.
                if (!globalNames.add(operationName) || !globalNames.add(responseName)) {
                    throw new WSGenerationException(String.format("The operation name %s of stored process %s is used more than once in the service", operationName, spMetadata.getPath()));
                }
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Adding schema elements for operation " + operationName + " (" + spMetadata.getPath() + ")");
                }
                // Request first, then response; this is the order of the schema items.
                addGlobalElement(targetSchema, createRequestElement(targetSchema, spMetadata));
                addGlobalElement(targetSchema, createResponseElement(targetSchema, spMetadata));
            }
        } catch (WSGenerationException e) {
            // Rethrown as it is, so the catch below does not wrap it.
            throw e;
        } catch (RuntimeException e) {
            // XmlSchema reports its problems as unchecked exceptions.
            throw new WSGenerationException("Could not create the schema for namespace " + targetNamespace, e);
        }
    }

    // ------------------------------------------------------------------------------------------
    // Request
    // ------------------------------------------------------------------------------------------

    /**
     * Creates <code>{tns}operation</code>: parameters?, streams?, sourceTables?, targetTables?.
     * Only the parts the stored process can use are described.
     */
    protected XmlSchemaElement createRequestElement(XmlSchema schema, SPMetadata spMetadata) throws WSGenerationException {
        // Each group is added only when it has entries. A stored process without inputs gets an
        // empty sequence, so its request element has no children.
        XmlSchemaSequence sequence = new XmlSchemaSequence();

        List<ParameterMetadata> inputParameters = spMetadata.getInputParameters();
        if (inputParameters != null && inputParameters.size() > 0) {
            // xsd:all allows any order but each child at most once. That is why a repeated name
            // must be dropped by checkUnique.
            XmlSchemaAll all = new XmlSchemaAll();
            Set<String> used = new HashSet<String>();
            for (ParameterMetadata parameter : inputParameters) {
                String name = parameter.getPromptDefinition().getPromptName();
                if (checkUnique(name, "prompt", spMetadata, used)) {
                    all.getItems().add(createParameterElement(schema, name, parameter.getInternalType(), spMetadata));
                }
            }
            // The wrapper is optional, and so is each prompt element inside it.
            sequence.getItems().add(createElement(schema, "parameters", complexType(schema, all), 0, 1));
        }

        List<StreamMetadata> inputStreams = spMetadata.getInputStreams();
        if (inputStreams != null && inputStreams.size() > 0) {
            XmlSchemaAll all = new XmlSchemaAll();
            Set<String> used = new HashSet<String>();
            for (StreamMetadata stream : inputStreams) {
                if (checkUnique(stream.getName(), "input stream", spMetadata, used)) {
                    // The invoker accepts a stream element without a Value.
                    all.getItems().add(createStreamElement(schema, stream.getName(), stream.isAttachment(), 0, 0));
                }
            }
            sequence.getItems().add(createElement(schema, "streams", complexType(schema, all), 0, 1));
        }

        List<DataTable> inputTables = spMetadata.getInputTables();
        if (inputTables != null && inputTables.size() > 0) {
            XmlSchemaAll all = new XmlSchemaAll();
            Set<String> used = new HashSet<String>();
            for (DataTable table : inputTables) {
                if (checkUnique(table.getParameterName(), "input table", spMetadata, used)) {
                    // True marks a source table, whose client form carries its data inline.
                    all.getItems().add(createTableElement(schema, table.getParameterName(), true));
                }
            }
            sequence.getItems().add(createElement(schema, "sourceTables", complexType(schema, all), 0, 1));
        }

        List<DataTable> outputTables = spMetadata.getOutputTables();
        if (outputTables != null && outputTables.size() > 0) {
            XmlSchemaAll all = new XmlSchemaAll();
            Set<String> used = new HashSet<String>();
            for (DataTable table : outputTables) {
                if (checkUnique(table.getParameterName(), "output table", spMetadata, used)) {
                    // False marks a target table, whose client form names a member instead of
                    // carrying data.
                    all.getItems().add(createTableElement(schema, table.getParameterName(), false));
                }
            }
            sequence.getItems().add(createElement(schema, "targetTables", complexType(schema, all), 0, 1));
        }

        // The occurrence of 1 given here is set again by addGlobalElement.
        return createElement(schema, spMetadata.getOperationName(), complexType(schema, sequence), 1, 1);
    }

    /**
     * Creates the element of one prompt. It is nillable and carries an optional unqualified
     * <code>missing</code> attribute; either one marks a missing value, and the element is then
     * empty. Its content depends on the internal type, as parameterValueForType reads it.
     */
    protected XmlSchemaElement createParameterElement(XmlSchema schema, String name, int internalType, SPMetadata spMetadata) {
        XmlSchemaComplexType type;
        switch (internalType) {
            case 0:  // string
            case 13: // file location
            case 14: // data source
            case 15: // library
                // Plain xsd:string already accepts empty content, so text types need no "OrEmpty"
                // union.
                type = simpleContentType(schema, Constants.XSD_STRING);
                break;
            case 2:  // integer
                // The union with the empty string lets an element with the missing attribute and
                // no content still validate. One such type is shared by all integer prompts of the
                // schema.
                type = simpleContentType(schema, getOrEmptyType(schema, INT_OR_EMPTY, Constants.XSD_INT));
                break;
            case 4:  // numeric
                type = simpleContentType(schema, getOrEmptyType(schema, DOUBLE_OR_EMPTY, Constants.XSD_DOUBLE));
                break;
            case 6:  // timestamp
                type = simpleContentType(schema, getOrEmptyType(schema, DATETIME_OR_EMPTY, Constants.XSD_DATETIME));
                break;
            case 12: // boolean: 0, 1, true or false
                type = simpleContentType(schema, getOrEmptyType(schema, BOOLEAN_OR_EMPTY, Constants.XSD_BOOLEAN));
                break;
            case 1:  // string list
                // List items are plain typed elements. A missing list is sent as an element with
                // no Item children.
                type = listType(schema, Constants.XSD_STRING);
                break;
            case 3:  // integer list
                type = listType(schema, Constants.XSD_INT);
                break;
            case 5:  // numeric list
                type = listType(schema, Constants.XSD_DOUBLE);
                break;
            case 7:  // timestamp list
                type = listType(schema, Constants.XSD_DATETIME);
                break;
            case 8:  // integer range
                type = rangeType(schema, Constants.XSD_INT);
                break;
            case 9:  // numeric range
                type = rangeType(schema, Constants.XSD_DOUBLE);
                break;
            case 10: // timestamp range
                type = rangeType(schema, Constants.XSD_DATETIME);
                break;
            case 11: // string range
                type = rangeType(schema, Constants.XSD_STRING);
                break;
            case 16: { // data source column
                XmlSchemaSequence item = new XmlSchemaSequence();
                item.getItems().add(createElement(schema, "Path", Constants.XSD_STRING, 1, 1));
                item.getItems().add(createElement(schema, "ItemName", Constants.XSD_STRING, 1, 1));
                XmlSchemaSequence sequence = new XmlSchemaSequence();
                // XmlSchema represents maxOccurs="unbounded" as Long.MAX_VALUE.
                sequence.getItems().add(createElement(schema, "DataSourceItem", complexType(schema, item), 0, Long.MAX_VALUE));
                type = complexType(schema, sequence);
                // Complex prompt types get the missing attribute here by hand. simpleContentType
                // adds it for the scalar types.
                type.getAttributes().add(createAttribute("missing"));
                break;
            }
            case 17: { // OLAP member
                XmlSchemaSequence item = new XmlSchemaSequence();
                item.getItems().add(createElement(schema, "UniqueName", Constants.XSD_STRING, 1, 1));
                item.getItems().add(createElement(schema, "Label", Constants.XSD_STRING, 0, 1));
                XmlSchemaSequence sequence = new XmlSchemaSequence();
                sequence.getItems().add(createElement(schema, "OlapMember", complexType(schema, item), 0, Long.MAX_VALUE));
                type = complexType(schema, sequence);
                type.getAttributes().add(createAttribute("missing"));
                break;
            }
            default:
                // The invoker passes no value for an unknown type; text is the most it can carry.
                LOGGER.warn(String.format("Prompt %s of stored process %s has the unknown internal type %d; it is described as a string", name, spMetadata.getPath(), internalType));
                type = simpleContentType(schema, Constants.XSD_STRING);
                break;
        }
        // Every prompt element is optional.
        XmlSchemaElement element = createElement(schema, name, type, 0, 1);
        // Nillable, so xsi:nil="true" is a second way to send a missing value.
        element.setNillable(true);
        return element;
    }

    /**
     * Creates the element of a stream with an optional unqualified <code>contentType</code>
     * attribute and a <code>Value</code> child: base64 data for a binary stream, any XML
     * otherwise.
     */
    protected XmlSchemaElement createStreamElement(XmlSchema schema, String name, boolean binary, long minOccurs, long valueMinOccurs) {
        XmlSchemaElement value;
        if (binary) {
            // valueMinOccurs 0 makes Value optional. The request passes 0 and the response passes
            // 1.
            value = createElement(schema, "Value", Constants.XSD_BASE64, valueMinOccurs, 1);
        } else {
            // The wildcard inside Value follows valueMinOccurs: any nonzero value gives 1, so an
            // optional Value may also be empty.
            value = createElement(schema, "Value", anyXmlType(schema, valueMinOccurs == 0 ? 0 : 1), valueMinOccurs, 1);
        }
        XmlSchemaSequence sequence = new XmlSchemaSequence();
        sequence.getItems().add(value);
        XmlSchemaComplexType type = complexType(schema, sequence);
        type.getAttributes().add(createAttribute("contentType"));
        // Every caller passes 0 here, so each stream element is optional.
        return createElement(schema, name, type, minOccurs, 1);
    }

    /**
     * Creates the element of an input (source) or output (target) table: a choice of
     * <code>ClientTable</code> and <code>ServerTable</code>, or neither.
     */
    protected XmlSchemaElement createTableElement(XmlSchema schema, String name, boolean source) {
        XmlSchemaSequence client = new XmlSchemaSequence();
        client.getItems().add(createElement(schema, "XmlLibnameOptions", Constants.XSD_STRING, 0, 1));
        if (source) {
            client.getItems().add(createElement(schema, "Value", anyXmlType(schema, 0), 0, 1));
        } else {
            client.getItems().add(createElement(schema, "Membername", Constants.XSD_STRING, 0, 1));
        }
        XmlSchemaSequence server = new XmlSchemaSequence();
        server.getItems().add(createElement(schema, "Libname", Constants.XSD_STRING, 0, 1));
        server.getItems().add(createElement(schema, "Membername", Constants.XSD_STRING, 0, 1));

        XmlSchemaChoice choice = new XmlSchemaChoice();
        // minOccurs 0 on the choice lets the table element be empty, with neither a client nor a
        // server table.
        choice.setMinOccurs(0);
        choice.getItems().add(createElement(schema, "ClientTable", complexType(schema, client), 1, 1));
        choice.getItems().add(createElement(schema, "ServerTable", complexType(schema, server), 1, 1));
        return createElement(schema, name, complexType(schema, choice), 0, 1);
    }

    // ------------------------------------------------------------------------------------------
    // Response
    // ------------------------------------------------------------------------------------------

    /**
     * Creates <code>{tns}operationResponse</code> holding <code>operationResult</code>, which
     * holds Parameters?, Package?, Streams?, Tables?.
     */
    protected XmlSchemaElement createResponseElement(XmlSchema schema, SPMetadata spMetadata) throws WSGenerationException {
        String operationName = spMetadata.getOperationName();
        XmlSchemaSequence result = new XmlSchemaSequence();

        // Output parameters: the invoker writes every declared one whenever the results hold any.
        // The order is left free because .NET mode calls sort the metadata's list in place.
        XmlSchemaAll parameters = new XmlSchemaAll();
        List<OutputParameter> outputParameters = spMetadata.getOutputParameters();
        if (outputParameters != null) {
            Set<String> used = new HashSet<String>();
            for (OutputParameter parameter : outputParameters) {
                if (checkUnique(parameter.getName(), "output parameter", spMetadata, used)) {
                    // Naming an attribute replaces the default one, so output parameters get
                    // "description" and no "missing".
                    XmlSchemaComplexType type = simpleContentType(schema, Constants.XSD_STRING, "description");
                    // Inside xsd:all with minOccurs 1: when Parameters is present, each declared
                    // parameter must be in it.
                    parameters.getItems().add(createElement(schema, parameter.getName(), type, 1, 1));
                }
            }
        }
        // Added even without output parameters. The element then has an empty xsd:all and, if
        // sent, no children.
        result.getItems().add(createElement(schema, "Parameters", complexType(schema, parameters), 0, 1));

        if (spMetadata.isPackageCapable()) {
            // A reference rather than a local element, because Package lives in the attachments
            // namespace that createSchema imports.
            XmlSchemaElement packageRef = new XmlSchemaElement();
            packageRef.setRefName(new QName(ATTACHMENTS_NS, "Package"));
            packageRef.setMinOccurs(0);
            packageRef.setMaxOccurs(1);
            result.getItems().add(packageRef);
        }

        // A package-capable stored process gets no _WEBOUT element; its results come in the
        // package.
        boolean webout = spMetadata.isStreamCapable() && !spMetadata.isPackageCapable();
        List<StreamMetadata> outputStreams = spMetadata.getOutputStreams();
        boolean hasOutputStreams = outputStreams != null && outputStreams.size() > 0;
        if (webout || hasOutputStreams) {
            // A sequence: _WEBOUT comes first, then the declared output streams in metadata order.
            XmlSchemaSequence streams = new XmlSchemaSequence();
            Set<String> used = new HashSet<String>();
            if (webout) {
                // Reserved first, so a declared output stream named _WEBOUT is dropped with a
                // warning instead of being described twice.
                used.add(WEBOUT);
                // With the XMLA keyword, _WEBOUT is inlined as XML.
                streams.getItems().add(createStreamElement(schema, WEBOUT, !spMetadata.isXMLAKeywordPresent(), 0, 1));
            }
            if (hasOutputStreams) {
                for (StreamMetadata stream : outputStreams) {
                    if (checkUnique(stream.getName(), "output stream", spMetadata, used)) {
                        // Response streams require Value, unlike request streams.
                        streams.getItems().add(createStreamElement(schema, stream.getName(), stream.isAttachment(), 0, 1));
                    }
                }
            }
            result.getItems().add(createElement(schema, "Streams", complexType(schema, streams), 0, 1));
        }

        List<DataTable> outputTables = spMetadata.getOutputTables();
        if (outputTables != null && outputTables.size() > 0) {
            // Client tables come out in no fixed order; server tables are left out.
            XmlSchemaAll tables = new XmlSchemaAll();
            Set<String> used = new HashSet<String>();
            for (DataTable table : outputTables) {
                if (checkUnique(table.getParameterName(), "output table", spMetadata, used)) {
                    XmlSchemaSequence value = new XmlSchemaSequence();
                    // Each returned table carries exactly one element of any content in Value.
                    value.getItems().add(createElement(schema, "Value", anyXmlType(schema, 1), 1, 1));
                    tables.getItems().add(createElement(schema, table.getParameterName(), complexType(schema, value), 0, 1));
                }
            }
            result.getItems().add(createElement(schema, "Tables", complexType(schema, tables), 0, 1));
        }

        XmlSchemaSequence response = new XmlSchemaSequence();
        // A local element named operationName plus "Result". Only the two global names were
        // checked for clashes in createSchema.
        response.getItems().add(createElement(schema, operationName + "Result", complexType(schema, result), 1, 1));
        return createElement(schema, Util.getElementNameForResponse(operationName), complexType(schema, response), 1, 1);
    }

    // ------------------------------------------------------------------------------------------
    // Attachments schema
    // ------------------------------------------------------------------------------------------

    /**
     * Returns the attachments schema of the collection, creating it the first time. It declares
     * the global element <code>Package</code> as the invoker's processResultPackage writes it.
     */
    protected XmlSchema getAttachmentsSchema(XmlSchemaCollection collection) {
        // Looked up by namespace, so repeated calls on one collection reuse the attachments schema
        // instead of adding a second one.
        XmlSchema[] schemas = collection.getXmlSchemas();
        for (int i = 0; i < schemas.length; i++) {
            if (ATTACHMENTS_NS.equals(schemas[i].getTargetNamespace())) {
                return schemas[i];
            }
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Creating the attachments schema " + ATTACHMENTS_NS);
        }
        XmlSchema schema = new XmlSchema(ATTACHMENTS_NS, collection);
        // Set explicitly, because the lookup above matches on the target namespace.
        schema.setTargetNamespace(ATTACHMENTS_NS);
        // Local elements such as Entry, Stream and Value are qualified too, so they are in the
        // attachments namespace.
        schema.setElementFormDefault(new XmlSchemaForm(XmlSchemaForm.QUALIFIED));
        NamespaceMap namespaces = new NamespaceMap();
        namespaces.add(ATTACHMENTS_PREFIX, ATTACHMENTS_NS);
        namespaces.add("xsd", XSD_NS);
        schema.setNamespaceContext(namespaces);

        // StreamType: Value (base64Binary) with the attributes name and contentType.
        XmlSchemaSequence streamSequence = new XmlSchemaSequence();
        // Value is required in a package stream.
        streamSequence.getItems().add(createElement(schema, "Value", Constants.XSD_BASE64, 1, 1));
        XmlSchemaComplexType streamType = complexType(schema, streamSequence);
        streamType.getAttributes().add(createAttribute("name"));
        streamType.getAttributes().add(createAttribute("contentType"));
        addNamedType(schema, streamType, STREAM_TYPE);

        // HtmlItemType: Stream with the attribute htmlType.
        XmlSchemaSequence htmlItemSequence = new XmlSchemaSequence();
        // Named types are referenced by QName in the attachments namespace, so each must be added
        // to this schema with addNamedType.
        htmlItemSequence.getItems().add(createElement(schema, "Stream", typeName(schema, STREAM_TYPE), 1, 1));
        XmlSchemaComplexType htmlItemType = complexType(schema, htmlItemSequence);
        htmlItemType.getAttributes().add(createAttribute("htmlType"));
        addNamedType(schema, htmlItemType, HTMLITEM_TYPE);

        // HtmlEntryType: the main file and its companion files.
        XmlSchemaSequence htmlEntrySequence = new XmlSchemaSequence();
        htmlEntrySequence.getItems().add(createElement(schema, "HtmlItem", typeName(schema, HTMLITEM_TYPE), 0, Long.MAX_VALUE));
        addNamedType(schema, complexType(schema, htmlEntrySequence), HTMLENTRY_TYPE);

        // EntryType: an HTML entry, a stream or a nested package; reference entries and library
        // members that are not data sets have no content.
        XmlSchemaChoice entryChoice = new XmlSchemaChoice();
        // minOccurs 0 on the choice allows an entry without content.
        entryChoice.setMinOccurs(0);
        entryChoice.getItems().add(createElement(schema, "HtmlEntry", typeName(schema, HTMLENTRY_TYPE), 1, 1));
        entryChoice.getItems().add(createElement(schema, "Stream", typeName(schema, STREAM_TYPE), 1, 1));
        // Refers to the global Package, so an entry may hold another package to any depth.
        XmlSchemaElement nestedPackage = new XmlSchemaElement();
        nestedPackage.setRefName(new QName(ATTACHMENTS_NS, "Package"));
        entryChoice.getItems().add(nestedPackage);
        XmlSchemaComplexType entryType = complexType(schema, entryChoice);
        entryType.getAttributes().add(createAttribute("description"));
        entryType.getAttributes().add(createAttribute("nameValues"));
        entryType.getAttributes().add(createAttribute("type"));
        entryType.getAttributes().add(createAttribute("reference"));
        entryType.getAttributes().add(createAttribute("libraryMemberName"));
        addNamedType(schema, entryType, ENTRY_TYPE);

        // PackageType: Entries? holding Entry*, with the attributes description, abstract and
        // nameValues.
        XmlSchemaSequence entriesSequence = new XmlSchemaSequence();
        entriesSequence.getItems().add(createElement(schema, "Entry", typeName(schema, ENTRY_TYPE), 0, Long.MAX_VALUE));
        XmlSchemaSequence packageSequence = new XmlSchemaSequence();
        packageSequence.getItems().add(createElement(schema, "Entries", complexType(schema, entriesSequence), 0, 1));
        XmlSchemaComplexType packageType = complexType(schema, packageSequence);
        packageType.getAttributes().add(createAttribute("description"));
        packageType.getAttributes().add(createAttribute("abstract"));
        packageType.getAttributes().add(createAttribute("nameValues"));
        addNamedType(schema, packageType, PACKAGE_TYPE);

        // Built by hand because createElement only makes local elements of anonymous or named
        // types.
        XmlSchemaElement packageElement = new XmlSchemaElement();
        packageElement.setName("Package");
        // The QName must be set, because addGlobalElement keys the element table by it.
        packageElement.setQName(new QName(ATTACHMENTS_NS, "Package"));
        packageElement.setSchemaTypeName(typeName(schema, PACKAGE_TYPE));
        addGlobalElement(schema, packageElement);
        return schema;
    }

    /**
     * Imports the attachments namespace into the target schema. The location is left out: the
     * schema is emitted beside the target schema in the same wsdl:types.
     */
    protected void addImport(XmlSchema targetSchema, XmlSchema importedSchema) {
        XmlSchemaObject item;
        // Only the items are scanned for an existing import. A second call with the same namespace
        // then adds nothing.
        for (Iterator<?> it = targetSchema.getItems().getIterator(); it.hasNext();) {
            item = (XmlSchemaObject) it.next();
            if (item instanceof XmlSchemaImport && importedSchema.getTargetNamespace().equals(((XmlSchemaImport) item).getNamespace())) {
                return;
            }
        }
        XmlSchemaImport schemaImport = new XmlSchemaImport();
        schemaImport.setNamespace(importedSchema.getTargetNamespace());
        schemaImport.setSchema(importedSchema);
        // Added to both includes and items. The check above reads only items, so the two must stay
        // in step.
        targetSchema.getIncludes().add(schemaImport);
        targetSchema.getItems().add(schemaImport);
    }

    // ------------------------------------------------------------------------------------------
    // Building blocks
    // ------------------------------------------------------------------------------------------

    /**
     * Returns the union of a built-in type and the empty string, which the target schema then
     * holds under the given name. Created once per schema.
     */
    protected QName getOrEmptyType(XmlSchema schema, String name, QName baseType) {
        // Looked up by name only: later calls reuse the type whatever baseType they pass, so each
        // name must stay tied to one base type.
        QName qName = new QName(schema.getTargetNamespace(), name);
        if (schema.getSchemaTypes().contains(qName)) {
            return qName;
        }
        XmlSchemaSimpleTypeUnion union = new XmlSchemaSimpleTypeUnion();
        union.getBaseTypes().add(restriction(schema, baseType, null));
        // For intOrEmpty, "42" matches the int member and "" matches the string member, which is
        // restricted to the single value "".
        union.getBaseTypes().add(restriction(schema, Constants.XSD_STRING, ""));
        XmlSchemaSimpleType type = new XmlSchemaSimpleType(schema);
        type.setContent(union);
        addNamedType(schema, type, name);
        return qName;
    }

    /**
     * An anonymous simple type restricting the base type, to one value if one is given.
     */
    private static XmlSchemaSimpleType restriction(XmlSchema schema, QName baseType, String enumeration) {
        XmlSchemaSimpleTypeRestriction restriction = new XmlSchemaSimpleTypeRestriction();
        restriction.setBaseTypeName(baseType);
        if (enumeration != null) {
            restriction.getFacets().add(new XmlSchemaEnumerationFacet(enumeration, false));
        }
        XmlSchemaSimpleType type = new XmlSchemaSimpleType(schema);
        type.setContent(restriction);
        return type;
    }

    /**
     * A complex type with simple content of the given type and optional unqualified string
     * attributes (<code>missing</code> when none are named).
     */
    private static XmlSchemaComplexType simpleContentType(XmlSchema schema, QName baseType, String... attributes) {
        XmlSchemaSimpleContentExtension extension = new XmlSchemaSimpleContentExtension();
        extension.setBaseTypeName(baseType);
        // The default "missing" attribute is used only when no attribute is named.
        if (attributes.length == 0) {
            extension.getAttributes().add(createAttribute("missing"));
        }
        for (String attribute : attributes) {
            extension.getAttributes().add(createAttribute(attribute));
        }
        XmlSchemaSimpleContent content = new XmlSchemaSimpleContent();
        content.setContent(extension);
        XmlSchemaComplexType type = new XmlSchemaComplexType(schema);
        type.setContentModel(content);
        return type;
    }

    /**
     * The type of a list prompt: any number of <code>Item</code>.
     */
    private static XmlSchemaComplexType listType(XmlSchema schema, QName itemType) {
        XmlSchemaSequence sequence = new XmlSchemaSequence();
        sequence.getItems().add(createElement(schema, "Item", itemType, 0, Long.MAX_VALUE));
        XmlSchemaComplexType type = complexType(schema, sequence);
        type.getAttributes().add(createAttribute("missing"));
        return type;
    }

    /**
     * The type of a range prompt: <code>LowerBound</code> and <code>UpperBound</code>, both or
     * (for a missing value) neither.
     */
    private static XmlSchemaComplexType rangeType(XmlSchema schema, QName boundType) {
        XmlSchemaSequence sequence = new XmlSchemaSequence();
        // minOccurs 0 on the sequence makes the pair optional as a unit: both bounds or neither,
        // never one alone.
        sequence.setMinOccurs(0);
        sequence.getItems().add(createElement(schema, "LowerBound", boundType, 1, 1));
        sequence.getItems().add(createElement(schema, "UpperBound", boundType, 1, 1));
        XmlSchemaComplexType type = complexType(schema, sequence);
        type.getAttributes().add(createAttribute("missing"));
        return type;
    }

    /**
     * A type holding any one XML element, not validated (optional if minOccurs is 0).
     */
    private static XmlSchemaComplexType anyXmlType(XmlSchema schema, long minOccurs) {
        XmlSchemaAny any = new XmlSchemaAny();
        // ##any with skip processing: the content needs no schema for its namespace and is not
        // validated.
        any.setNamespace("##any");
        any.setProcessContent(new XmlSchemaContentProcessing("skip"));
        any.setMinOccurs(minOccurs);
        // At most one element; several sibling elements would not validate.
        any.setMaxOccurs(1);
        XmlSchemaSequence sequence = new XmlSchemaSequence();
        sequence.getItems().add(any);
        return complexType(schema, sequence);
    }

    private static XmlSchemaComplexType complexType(XmlSchema schema, XmlSchemaGroupBase particle) {
        XmlSchemaComplexType type = new XmlSchemaComplexType(schema);
        type.setParticle(particle);
        return type;
    }

    /**
     * A local element of an anonymous type; its name is qualified by the schema's namespace, as
     * the schema's element form default is qualified.
     */
    private static XmlSchemaElement createElement(XmlSchema schema, String name, XmlSchemaType type, long minOccurs, long maxOccurs) {
        XmlSchemaElement element = new XmlSchemaElement();
        element.setName(name);
        element.setQName(new QName(schema.getTargetNamespace(), name));
        element.setSchemaType(type);
        element.setMinOccurs(minOccurs);
        element.setMaxOccurs(maxOccurs);
        return element;
    }

    /**
     * A local element of a named type.
     */
    private static XmlSchemaElement createElement(XmlSchema schema, String name, QName typeName, long minOccurs, long maxOccurs) {
        XmlSchemaElement element = new XmlSchemaElement();
        element.setName(name);
        element.setQName(new QName(schema.getTargetNamespace(), name));
        element.setSchemaTypeName(typeName);
        element.setMinOccurs(minOccurs);
        element.setMaxOccurs(maxOccurs);
        return element;
    }

    /**
     * An optional, unqualified string attribute.
     */
    private static XmlSchemaAttribute createAttribute(String name) {
        XmlSchemaAttribute attribute = new XmlSchemaAttribute();
        // No namespace is set, so the attribute is unqualified.
        attribute.setName(name);
        attribute.setSchemaTypeName(Constants.XSD_STRING);
        attribute.setUse(new XmlSchemaUse("optional"));
        return attribute;
    }

    private static QName typeName(XmlSchema schema, String name) {
        return new QName(schema.getTargetNamespace(), name);
    }

    private static void addNamedType(XmlSchema schema, XmlSchemaType type, String name) {
        type.setName(name);
        // Added to the items and to the type table. getOrEmptyType finds an existing type through
        // the type table.
        schema.getItems().add(type);
        schema.addType(type);
    }

    private static void addGlobalElement(XmlSchema schema, XmlSchemaElement element) {
        // Set to 1 because a global element cannot carry its own minOccurs or maxOccurs.
        element.setMinOccurs(1);
        element.setMaxOccurs(1);
        schema.getItems().add(element);
        // Keyed by QName. createSchema reads these names when checking for duplicate operations.
        schema.getElements().add(element.getQName(), element);
    }

    /**
     * Returns the schema's namespace map, putting a modifiable copy in place when the schema
     * has a prefix list of another kind or none.
     */
    private static NamespaceMap getNamespaceMap(XmlSchema schema) {
        NamespacePrefixList context = schema.getNamespaceContext();
        if (context instanceof NamespaceMap) {
            return (NamespaceMap) context;
        }
        NamespaceMap map = new NamespaceMap();
        // A schema with no context starts with an empty map. createSchema then declares tns and
        // xsd in it.
        if (context != null) {
            String[] prefixes = context.getDeclaredPrefixes();
            for (int i = 0; i < prefixes.length; i++) {
                map.add(prefixes[i], context.getNamespaceURI(prefixes[i]));
            }
        }
        // Set back on the schema before returning, so prefixes added later reach the schema.
        schema.setNamespaceContext(map);
        return map;
    }

    /**
     * Declares a prefix for the namespace unless one is declared; if the preferred prefix is
     * taken by another namespace a numbered one is used.
     */
    private static void declarePrefix(NamespaceMap namespaces, String preferred, String namespace) {
        String[] prefixes = namespaces.getDeclaredPrefixes();
        for (int i = 0; i < prefixes.length; i++) {
            // A declaration under the empty prefix does not count, so a named prefix is still
            // added.
            if (prefixes[i].length() > 0 && namespace.equals(namespaces.getNamespaceURI(prefixes[i]))) {
                return;
            }
        }
        String prefix = preferred;
        // For example, if "p" is bound to another namespace the prefix becomes "p1", then "p2",
        // and so on.
        for (int i = 1; namespaces.containsKey(prefix); i++) {
            prefix = preferred + i;
        }
        namespaces.add(prefix, namespace);
    }

    /**
     * Checks a name from the metadata and tells whether it is the first of its name in its
     * group. A later one of the same name is left out, as the invoker only reads the first.
     */
    private static boolean checkUnique(String name, String what, SPMetadata spMetadata, Set<String> used) throws WSGenerationException {
        // The name is checked before the duplicate test, so an invalid or null name always throws,
        // even when repeated.
        checkName(name, what, spMetadata);
        if (!used.add(name)) {
            LOGGER.warn(String.format("The %s name %s appears more than once in stored process %s; only the first is described", what, name, spMetadata.getPath()));
            return false;
        }
        return true;
    }

    /**
     * Throws when the name cannot be the local name of an element (an XML name without colon).
     */
    private static void checkName(String name, String what, SPMetadata spMetadata) throws WSGenerationException {
        if (!isNCName(name)) {
            throw new WSGenerationException(String.format("The %s name \"%s\" of stored process %s is not a valid XML element name", what, name, spMetadata.getPath()));
        }
    }

    static boolean isNCName(String name) {
        // Null and empty are never valid names.
        if (name == null || name.length() == 0) {
            return false;
        }
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // Only a letter or '_' may start the name. Later characters may also be digits, '-',
            // '.', combining marks or the middle dot. For example "a-1" passes, while "1a" and
            // "a:b" fail.
            boolean start = Character.isLetter(c) || c == '_';
            // Works per char, so a character outside the Basic Multilingual Plane, stored as a
            // surrogate pair, is rejected.
            if (i == 0 ? !start : !(start || Character.isDigit(c) || c == '-' || c == '.' || Character.getType(c) == Character.NON_SPACING_MARK || Character.getType(c) == Character.COMBINING_SPACING_MARK || c == '\u00B7')) {
                return false;
            }
        }
        return true;
    }
}
