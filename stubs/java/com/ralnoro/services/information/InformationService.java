/* Stand-in for the maker's platform library: stored process definitions read from an XML file. */
package com.ralnoro.services.information;

import com.ralnoro.prompts.PromptDefinition;
import com.ralnoro.services.storedprocess.metadata.DataTable;
import com.ralnoro.services.storedprocess.metadata.OutputParameter;
import com.ralnoro.services.storedprocess.metadata.StoredProcess;
import com.ralnoro.services.storedprocess.metadata.StreamDefinition;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.springframework.core.io.Resource;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads the definitions file:
 * <pre>
 * &lt;storedProcesses&gt;
 *   &lt;storedProcess name="Echo" path="/Samples/Echo" key="SP-ECHO" description="..."
 *       keywords="a,b" streamCapable="true" packageCapable="false"&gt;
 *     &lt;prompt name="text" type="string" multiple="false" range="false" description="..." default="..."/&gt;
 *     &lt;stream name="bin" kind="binary|xml" direction="input|output|both" description="..."/&gt;
 *     &lt;table name="data" direction="input|output|both" description="..."/&gt;
 *     &lt;outputParameter name="text" type="string" description="..."/&gt;
 *   &lt;/storedProcess&gt;
 * &lt;/storedProcesses&gt;
 * </pre>
 * The path is the full path; the name defaults to its last segment. Folders are the path's
 * parents.
 */
public class InformationService implements InformationServiceInterface
{
	private static final Logger LOG = Logger.getLogger(InformationService.class);

	private Resource _definitions;
	/**
	 * By path, so values() is in path order. Replaced whole on reload.
	 */
	private volatile Map<String, StoredProcess> _byPath = Collections.emptyMap();

	/**
	 * Reads the definitions file.
	 */
	public void setDefinitions(Resource definitions)
	{
		_definitions = definitions;
		reload();
	}

	/**
	 * Reads the definitions file again.
	 */
	public void reload()
	{
		if (_definitions == null) {
			throw new IllegalStateException("No stored process definitions file is set.");
		}
		try {
			InputStream is = _definitions.getInputStream();
			try {
				_byPath = parse(is);
			}
			finally {
				is.close();
			}
		}
		catch (RuntimeException e) {
			throw e;
		}
		catch (Exception e) {
			throw new IllegalStateException("Cannot read the stored process definitions from " + _definitions.getDescription() + ": " + e.getMessage(), e);
		}
		if (LOG.isDebugEnabled()) {
			LOG.debug("Read " + _byPath.size() + " stored process definitions.");
		}
	}

	public StoredProcess getStoredProcessByPath(String path)
	{
		return (path == null) ? null : _byPath.get(path);
	}

	public StoredProcess getStoredProcessByKey(String key)
	{
		for (StoredProcess sp : _byPath.values()) {
			if (sp.getKey().equals(key)) {
				return sp;
			}
		}
		return null;
	}

	public boolean isFolder(String path)
	{
		return path != null && !getStoredProcessesInFolder(path).isEmpty();
	}

	public List<StoredProcess> getStoredProcessesInFolder(String folderPath)
	{
		List<StoredProcess> list = new ArrayList<StoredProcess>();
		if (folderPath == null) {
			return list;
		}
		String prefix = folderPath.endsWith("/") ? folderPath : folderPath + "/";
		for (StoredProcess sp : _byPath.values()) {
			if (sp.getPath().startsWith(prefix)) {
				list.add(sp);
			}
		}
		return list;
	}

	public List<StoredProcess> getStoredProcessesWithKeyword(String keyword)
	{
		List<StoredProcess> list = new ArrayList<StoredProcess>();
		for (StoredProcess sp : _byPath.values()) {
			if (sp.getKeywords().contains(keyword)) {
				list.add(sp);
			}
		}
		return list;
	}

	public List<StoredProcess> getStoredProcesses()
	{
		return new ArrayList<StoredProcess>(_byPath.values());
	}

	private static Map<String, StoredProcess> parse(InputStream is) throws Exception
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document doc = builder.parse(is);

		Map<String, StoredProcess> byPath = new TreeMap<String, StoredProcess>();
		List<String> keys = new ArrayList<String>();
		for (Element e : children(doc.getDocumentElement(), "storedProcess")) {
			StoredProcess sp = parseStoredProcess(e);
			if (byPath.containsKey(sp.getPath())) {
				throw new IllegalArgumentException("Two stored processes have the path " + sp.getPath() + ".");
			}
			if (keys.contains(sp.getKey())) {
				throw new IllegalArgumentException("Two stored processes have the key " + sp.getKey() + ".");
			}
			keys.add(sp.getKey());
			byPath.put(sp.getPath(), sp);
		}
		return Collections.unmodifiableMap(byPath);
	}

	private static StoredProcess parseStoredProcess(Element e)
	{
		String path = required(e, "path");
		if (!path.startsWith("/") || path.endsWith("/")) {
			throw new IllegalArgumentException("Stored process path '" + path + "' must start with '/' and not end with it.");
		}
		String name = optional(e, "name");
		if (name == null) {
			name = path.substring(path.lastIndexOf('/') + 1);
		}
		String key = required(e, "key");

		List<String> keywords = new ArrayList<String>();
		String kw = optional(e, "keywords");
		if (kw != null) {
			for (String k : kw.split(",")) {
				if (k.trim().length() > 0) {
					keywords.add(k.trim());
				}
			}
		}

		List<PromptDefinition> prompts = new ArrayList<PromptDefinition>();
		for (Element p : children(e, "prompt")) {
			prompts.add(new PromptDefinition(required(p, "name"), required(p, "type"), flag(p, "multiple"),
					flag(p, "range"), optional(p, "description"), optional(p, "default")));
		}

		List<StreamDefinition> streams = new ArrayList<StreamDefinition>();
		for (Element s : children(e, "stream")) {
			String kind = required(s, "kind");
			if (!kind.equals("binary") && !kind.equals("xml")) {
				throw new IllegalArgumentException("Stream kind must be binary or xml, not '" + kind + "'.");
			}
			String direction = direction(s);
			streams.add(new StreamDefinition(required(s, "name"), kind.equals("xml"), !direction.equals("output"),
					!direction.equals("input"), optional(s, "description")));
		}

		List<DataTable> tables = new ArrayList<DataTable>();
		for (Element t : children(e, "table")) {
			String direction = direction(t);
			tables.add(new DataTable(required(t, "name"), !direction.equals("output"), !direction.equals("input"),
					optional(t, "description")));
		}

		List<OutputParameter> outputs = new ArrayList<OutputParameter>();
		for (Element o : children(e, "outputParameter")) {
			String type = optional(o, "type");
			outputs.add(new OutputParameter(required(o, "name"), (type == null) ? "string" : type, optional(o, "description")));
		}

		return new StoredProcess(name, path, key, optional(e, "description"), keywords, flag(e, "streamCapable"),
				flag(e, "packageCapable"), prompts, streams, tables, outputs);
	}

	private static List<Element> children(Element parent, String name)
	{
		List<Element> list = new ArrayList<Element>();
		NodeList nodes = parent.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node n = nodes.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals(name)) {
				list.add((Element) n);
			}
		}
		return list;
	}

	private static String optional(Element e, String attribute)
	{
		return e.hasAttribute(attribute) ? e.getAttribute(attribute) : null;
	}

	private static String required(Element e, String attribute)
	{
		String value = optional(e, attribute);
		if (value == null || value.length() == 0) {
			throw new IllegalArgumentException("Element " + e.getNodeName() + " needs the attribute " + attribute + ".");
		}
		return value;
	}

	private static boolean flag(Element e, String attribute)
	{
		return Boolean.parseBoolean(optional(e, attribute));
	}

	private static String direction(Element e)
	{
		String direction = required(e, "direction");
		if (!direction.equals("input") && !direction.equals("output") && !direction.equals("both")) {
			throw new IllegalArgumentException("Direction must be input, output or both, not '" + direction + "'.");
		}
		return direction;
	}
}
