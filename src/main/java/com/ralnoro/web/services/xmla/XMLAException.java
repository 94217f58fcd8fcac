package com.ralnoro.web.services.xmla;

import com.ralnoro.web.services.WSBaseException;

/**
 * An error while handling an XML for Analysis request; the XMLA exception resolver turns it into
 * a SOAP fault with an Error detail.
 */
public class XMLAException extends WSBaseException {

	/**
	 * Fixed serial version. Change it only when the serialized form changes.
	 */
	private static final long serialVersionUID = 1L;

	public XMLAException(String msg) {
		super(msg);
	}

	/**
	 * Keeps the underlying failure as the cause.
	 */
	public XMLAException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
