package com.ralnoro.web.services;

/**
 * WSException is the exception the services throw to their callers. It carries the SOAP fault
 * details of {@link WSBaseException}: fault string, client or server side and error code.
 */
public class WSException extends WSBaseException {

	/**
	 * Kept fixed so that serialized forms stay compatible when the class changes.
	 */
	private static final long serialVersionUID = 1L;

	public WSException(String msg) {
		super(msg);
	}

	public WSException(Throwable cause) {
		super(cause);
	}

	public WSException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
