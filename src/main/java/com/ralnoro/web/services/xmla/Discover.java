package com.ralnoro.web.services.xmla;

import com.ralnoro.prompts.PromptDefinition;
import com.ralnoro.services.information.InformationServiceInterface;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.storedprocess.metadata.StoredProcess;
import com.ralnoro.web.services.Constants;
import com.ralnoro.web.services.WSException;
import com.ralnoro.web.services.maker.Helper;
import com.ralnoro.web.services.spring.endpoint.xmla.RB;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

/**
 * Answers an XML for Analysis Discover request: the schema of the rowset for the request type and
 * its rows. The request types served are DISCOVER_DATASOURCES, DISCOVER_SCHEMA_ROWSETS,
 * DISCOVER_PROPERTIES and STOREDPROCESSES (the stored processes marked for XMLA, restricted by
 * Path).
 */
public class Discover {

	private static final Logger LOG = Logger.getLogger(Discover.class);

	/**
	 * The resource keys read below must exist in this bundle, or getString throws
	 * MissingResourceException.
	 */
	private static final ResourceBundle rb = RB.getResources();

	/**
	 * Rowset columns by request type. A column name followed by ":boolean" is typed xsd:boolean,
	 * the others are xsd:string.
	 */
	private static final Map<String, String[]> COLUMNS = new LinkedHashMap<String, String[]>();
	static {
		// Each array's order is both the element order in the schema and the position of each
		// value passed to appendRow.
		COLUMNS.put(XMLAConstants.DISCOVER_DATASOURCES, new String[] {"DataSourceName", "DataSourceDescription",
				"URL", "DataSourceInfo", "ProviderName", "ProviderType", "AuthenticationMode"});
		COLUMNS.put(XMLAConstants.DISCOVER_SCHEMA_ROWSETS, new String[] {"SchemaName", "Restrictions", "Description"});
		COLUMNS.put(XMLAConstants.DISCOVER_PROPERTIES, new String[] {"PropertyName", "PropertyDescription",
				"PropertyType", "PropertyAccessType", "IsRequired:boolean", "Value"});
		COLUMNS.put(XMLAConstants.STOREDPROCESSES, new String[] {"Name", "Path", "Description", "Parameters"});
	}

	/**
	 * The restrictions understood for each request type.
	 */
	private static final Map<String, String> RESTRICTIONS = new LinkedHashMap<String, String>();
	static {
		// An empty entry means the type takes no restrictions; these values fill the Restrictions
		// column of DISCOVER_SCHEMA_ROWSETS.
		RESTRICTIONS.put(XMLAConstants.DISCOVER_DATASOURCES, "");
		RESTRICTIONS.put(XMLAConstants.DISCOVER_SCHEMA_ROWSETS, "SchemaName");
		RESTRICTIONS.put(XMLAConstants.DISCOVER_PROPERTIES, "PropertyName");
		RESTRICTIONS.put(XMLAConstants.STOREDPROCESSES, "Path");
	}

	/**
	 * The properties this provider reads: name, resource key part, access type.
	 */
	private static final String[][] PROPERTIES = {
		{"DataSourceInfo", "datasourceinfo", "ReadWrite"},
		{"UserName", "username", "Write"},
		{"Password", "password", "Write"},
		{"Domain", "domain", "Write"},
		{"Content", "content", "ReadWrite"}};

	/**
	 * Indexed by the bag's content type, from 0 for SchemaData to 3 for None; any other value
	 * gives no Content value.
	 */
	private static final String[] CONTENT_NAMES = {"SchemaData", "Schema", "Data", "None"};

	private String _requestType;
	private RestrictionsBag _restrictionsBag;
	private PropertiesBag _propertiesBag;

	/**
	 * @param requestType  the request type
	 * @param restrictionsBag  the request's restrictions
	 * @param propertiesBag  the request's properties
	 * @throws XMLAException  a client fault 2000 for a request type that is not served
	 */
	public Discover(String requestType, RestrictionsBag restrictionsBag, PropertiesBag propertiesBag) throws XMLAException {
		// Trimmed before the lookup, but the fault message shows the type as received.
		String type = (requestType != null) ? requestType.trim() : null;
		if (type == null || !COLUMNS.containsKey(type)) {
			XMLAException e = new XMLAException(MessageFormat.format(rb.getString("Discover.request.type.ex.fmt.txt"), requestType));
			e.setErrorCode(Constants.FAULT_ERROR_CODE_CLIENT_DATA);
			e.setClientFault(true);
			throw e;
		}
		_requestType = type;
		// Missing bags become empty ones, so later lookups need no null checks.
		_restrictionsBag = (restrictionsBag != null) ? restrictionsBag : new RestrictionsBag();
		_propertiesBag = (propertiesBag != null) ? propertiesBag : new PropertiesBag();
	}

	/**
	 * The namespace of the rowset and its rows.
	 */
	public String getSchemaNS() {
		return XMLAConstants.ROWSET_NS;
	}

	/**
	 * The XML schema of the rowset: a root element of row elements with the columns of the
	 * request type.
	 */
	public InputStream getSchema() {
		StringBuilder sb = new StringBuilder();
		sb.append(Constants.XML_DECL_UTF8);
		sb.append("<xsd:schema xmlns:xsd=\"").append(XMLAConstants.XSD_NS).append("\"");
		sb.append(" xmlns=\"").append(XMLAConstants.ROWSET_NS).append("\"");
		sb.append(" targetNamespace=\"").append(XMLAConstants.ROWSET_NS).append("\"");
		sb.append(" elementFormDefault=\"qualified\">");
		sb.append("<xsd:element name=\"root\"><xsd:complexType><xsd:sequence>");
		// Allows one optional inline schema before the rows.
		sb.append("<xsd:any namespace=\"").append(XMLAConstants.XSD_NS).append("\" processContents=\"skip\" minOccurs=\"0\"/>");
		sb.append("<xsd:element name=\"row\" type=\"row\" minOccurs=\"0\" maxOccurs=\"unbounded\"/>");
		sb.append("</xsd:sequence></xsd:complexType></xsd:element>");
		sb.append("<xsd:complexType name=\"row\"><xsd:sequence>");
		for (String column : COLUMNS.get(_requestType)) {
			String type = "xsd:string";
			int index = column.indexOf(':');
			// "IsRequired:boolean" becomes element IsRequired of type xsd:boolean; a name with no
			// ':' stays xsd:string.
			if (index > 0) {
				type = "xsd:" + column.substring(index + 1);
				column = column.substring(0, index);
			}
			sb.append("<xsd:element name=\"").append(column).append("\" type=\"").append(type).append("\" minOccurs=\"0\"/>");
		}
		sb.append("</xsd:sequence></xsd:complexType>");
		sb.append("</xsd:schema>");
		try {
			return new ByteArrayInputStream(sb.toString().getBytes(Constants.DEFAULT_UTF8_CHAR_ENCODING));
		}
		catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The rows of the rowset, each as &lt;row xmlns="urn:schemas-microsoft-com:xml-analysis:rowset"&gt;
	 * with one element per column that has a value; empty when there are none.
	 *
	 * @param sessionContext  the caller's session
	 * @param informationService  the information service; when null the session's is used
	 * @throws WSException  when the stored processes cannot be listed
	 */
	public String getData(SessionContextInterface sessionContext, InformationServiceInterface informationService) throws WSException {
		StringBuilder sb = new StringBuilder();

		if (XMLAConstants.DISCOVER_DATASOURCES.equals(_requestType)) {
			// With no provider name, the name, info and provider name columns are left out of the
			// row.
			String provider = _propertiesBag.getProviderName();
			appendRow(sb, new String[] {
					provider,
					rb.getString("Discover.datasource.description.txt"),
					getServiceURL(),
					(provider != null) ? "Provider=" + provider : null,
					provider,
					"TDP",
					"Authenticated"});
		}
		else if (XMLAConstants.DISCOVER_SCHEMA_ROWSETS.equals(_requestType)) {
			String schemaName = restriction("SchemaName");
			// Lists every served type in COLUMNS order, or only the one named by SchemaName; each
			// needs a key Discover.rowset.<type>.txt.
			for (String rowset : COLUMNS.keySet()) {
				if (schemaName == null || schemaName.equals(rowset)) {
					appendRow(sb, new String[] {
							rowset,
							RESTRICTIONS.get(rowset),
							rb.getString("Discover.rowset." + rowset + ".txt")});
				}
			}
		}
		else if (XMLAConstants.DISCOVER_PROPERTIES.equals(_requestType)) {
			String propertyName = restriction("PropertyName");
			for (String[] property : PROPERTIES) {
				if (propertyName == null || propertyName.equals(property[0])) {
					// Only DataSourceInfo is reported as required; Password never gets a Value
					// column.
					appendRow(sb, new String[] {
							property[0],
							rb.getString("Discover.property." + property[1] + ".txt"),
							"string",
							property[2],
							"DataSourceInfo".equals(property[0]) ? "true" : "false",
							propertyValue(property[0])});
				}
			}
		}
		else if (XMLAConstants.STOREDPROCESSES.equals(_requestType)) {
			InformationServiceInterface is = informationService;
			// With no service given, the session's is fetched; a remote failure becomes a server
			// execution fault.
			if (is == null) {
				try {
					is = sessionContext.getUserContext().getInformationService();
				}
				catch (RemoteException e) {
					WSException xe = new WSException(MessageFormat.format(rb.getString("Discover.storedprocesses.ex.fmt.txt"),
							e.getMessage()), e);
					xe.setErrorCode(Constants.FAULT_ERROR_CODE_SERVER_EXECUTION);
					throw xe;
				}
			}
			String path = restriction("Path");
			// Only stored processes with the XMLA keyword are listed; a null list gives no rows.
			List<StoredProcess> storedProcesses = is.getStoredProcessesWithKeyword(Constants.XMLA_KEYWORD);
			if (storedProcesses != null) {
				for (StoredProcess sp : storedProcesses) {
					if (matchesPath(sp.getPath(), path)) {
						appendRow(sb, new String[] {
								sp.getName(),
								sp.getPath(),
								sp.getDescription(),
								promptNames(sp)});
					}
				}
			}
		}

		if (LOG.isDebugEnabled()) {
			LOG.debug("Discover " + _requestType + " rows: " + sb.toString());
		}
		return sb.toString();
	}

	/**
	 * True when the path is the restriction or lies in the folder it names; no restriction (null
	 * or empty) matches everything.
	 */
	private static boolean matchesPath(String spPath, String restriction) {
		if (restriction == null || restriction.length() == 0) {
			return true;
		}
		if (spPath == null) {
			return false;
		}
		if (spPath.equals(restriction)) {
			return true;
		}
		// Restriction "/Samples" matches "/Samples" and "/Samples/Echo" but not "/SamplesX/Echo".
		String folder = restriction.endsWith("/") ? restriction : restriction + "/";
		return spPath.startsWith(folder);
	}

	/**
	 * A restriction's trimmed value; null when absent or empty.
	 */
	private String restriction(String name) {
		String value = _restrictionsBag.getRestriction(name);
		// Blank counts as absent, so a blank restriction filters nothing.
		if (value == null || value.trim().length() == 0) {
			return null;
		}
		return value.trim();
	}

	/**
	 * The current value of a property of this request; the password is never returned.
	 */
	private String propertyValue(String name) {
		if ("DataSourceInfo".equals(name)) {
			return _propertiesBag.getDataSourceInfo();
		}
		if ("UserName".equals(name)) {
			return _propertiesBag.getUserName();
		}
		if ("Domain".equals(name)) {
			return _propertiesBag.getDomain();
		}
		if ("Content".equals(name)) {
			int contentType = _propertiesBag.getContentType();
			// Out of range values give null, so the Content column is left out of the row.
			return (contentType >= 0 && contentType < CONTENT_NAMES.length) ? CONTENT_NAMES[contentType] : null;
		}
		return null;
	}

	/**
	 * The names of a stored process's prompts, comma separated; null when it has none.
	 */
	private static String promptNames(StoredProcess sp) {
		List<PromptDefinition> prompts = sp.getPrompts();
		if (prompts == null || prompts.isEmpty()) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (PromptDefinition prompt : prompts) {
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append(prompt.getPromptName());
		}
		return sb.toString();
	}

	/**
	 * The URL of the XMLA service for the current request; null when it cannot be told.
	 */
	private static String getServiceURL() {
		try {
			// Any failure gives null, and DISCOVER_DATASOURCES then answers without a URL column.
			return Helper.getServiceURL("XMLA");
		}
		catch (Exception e) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("No service URL: " + e.getMessage());
			}
			return null;
		}
	}

	/**
	 * Appends a row with the values of the request type's columns, in order; null values are
	 * left out.
	 */
	private void appendRow(StringBuilder sb, String[] values) {
		String[] columns = COLUMNS.get(_requestType);
		sb.append("<row xmlns=\"").append(XMLAConstants.ROWSET_NS).append("\">");
		// Values beyond the columns, and columns beyond the values, are ignored.
		for (int i = 0; i < columns.length && i < values.length; i++) {
			if (values[i] == null) {
				continue;
			}
			String column = columns[i];
			int index = column.indexOf(':');
			// The ":type" suffix is dropped from the element name.
			if (index > 0) {
				column = column.substring(0, index);
			}
			sb.append('<').append(column).append('>');
			// Values are escaped; column names come from COLUMNS and are written as they are.
			sb.append(escape(values[i]));
			sb.append("</").append(column).append('>');
		}
		sb.append("</row>");
	}

	/**
	 * Escapes text for XML content.
	 */
	static String escape(String text) {
		// appendRow never passes null here, since it skips null values first.
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			// Quotes are escaped too, so the result also fits inside an attribute value.
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&apos;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
