package com.ralnoro.web.services.maker;

/**
 * A failure to generate a WSDL or its schema.
 */
public class WSGenerationException extends WSGeneralException {

	/**
	 * Adds no fields either; a catch of WSGeneralException also catches this.
	 */
	private static final long serialVersionUID = 1L;

	public WSGenerationException(String msg) {
		super(msg);
	}

	public WSGenerationException(Throwable cause) {
		super(cause);
	}

	public WSGenerationException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
