package com.ralnoro.web.services.xmla;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.log4j.Logger;

/**
 * The command of an Execute request:
 * &lt;StoredProcess name="/path"&gt;&lt;Parameter name="x"&gt;value&lt;/Parameter&gt;...&lt;/StoredProcess&gt;.
 */
public class CommandBag {

	private static final Logger LOG = Logger.getLogger(CommandBag.class);

	private static final QName NAME_ATTR = new QName("name");

	private String _storedProcessPath;
	/**
	 * Insertion order keeps the request order; a repeated name keeps its first position but takes
	 * the last value.
	 */
	private Map<String, String> _parameters = new LinkedHashMap<String, String>();

	public CommandBag() {
		super();
	}

	/**
	 * Reads the stored process path from the name attribute and the Parameter children, in
	 * order; a parameter without a name is ignored, a repeated one keeps the last value.
	 *
	 * @param storedProcessElement  the StoredProcess element
	 */
	public void parseCommand(OMElement storedProcessElement) {
		if (storedProcessElement == null) {
			// A null element leaves the bag as it was.
			return;
		}
		String path = storedProcessElement.getAttributeValue(NAME_ATTR);
		// A missing name attribute leaves the path null; a present one is trimmed but may end up
		// empty.
		_storedProcessPath = (path != null) ? path.trim() : null;

		Iterator<?> iter = storedProcessElement.getChildElements();
		while (iter.hasNext()) {
			OMElement child = (OMElement) iter.next();
			// Matched by local name only, so Parameter in any namespace counts; other children are
			// skipped.
			if (!"Parameter".equals(child.getLocalName())) {
				continue;
			}
			String name = child.getAttributeValue(NAME_ATTR);
			if (name == null || name.trim().length() == 0) {
				if (LOG.isDebugEnabled()) {
					LOG.debug("Ignoring a Parameter without a name.");
				}
				continue;
			}
			// Names are trimmed, so " x" and "x" are one parameter; the value is the element text,
			// untrimmed.
			_parameters.put(name.trim(), child.getText());
		}
	}

	/**
	 * The path of the stored process to run; null when the command named none.
	 */
	public String getStoredProcessPath() {
		return _storedProcessPath;
	}

	/**
	 * The parameter values by name, in request order.
	 */
	public Map<String, String> getParameters() {
		return _parameters;
	}
}
