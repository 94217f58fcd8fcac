package com.ralnoro.web.services.xmla;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.axiom.om.OMElement;

/**
 * The restrictions of a Discover request, read from its RestrictionList element by local name.
 */
public class RestrictionsBag {

	/**
	 * Keyed by local name, so the namespace prefix of a restriction does not matter. Keeps request
	 * order.
	 */
	private Map<String, String> _restrictions = new LinkedHashMap<String, String>();

	public RestrictionsBag() {
		super();
	}

	/**
	 * Reads each child of the RestrictionList element as a restriction named by its local name;
	 * the first of several with the same name wins.
	 *
	 * @param restrictionList  the RestrictionList element
	 */
	public void parseRestrictions(OMElement restrictionList) {
		if (restrictionList == null) {
			return;
		}
		Iterator<?> iter = restrictionList.getChildElements();
		while (iter.hasNext()) {
			OMElement restriction = (OMElement) iter.next();
			String name = restriction.getLocalName();
			// Later duplicates are dropped, unlike PropertiesBag, where the last value wins.
			if (!_restrictions.containsKey(name)) {
				_restrictions.put(name, restriction.getText());
			}
		}
	}

	/**
	 * The value of a restriction; null when the request does not restrict by that name.
	 */
	public String getRestriction(String name) {
		return _restrictions.get(name);
	}
}
