package com.ralnoro.web.services.maker;

import com.ralnoro.web.services.WSBaseException;

/**
 * A general failure of the web service maker, such as WSDL generation for a stored process or a service.
 */
public class WSGeneralException extends WSBaseException {

	/**
	 * Kept at 1L; the class adds no fields, so its serialized form is that of WSBaseException.
	 */
	private static final long serialVersionUID = 1L;

	public WSGeneralException(String msg) {
		super(msg);
	}

	public WSGeneralException(Throwable cause) {
		super(cause);
	}

	public WSGeneralException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
