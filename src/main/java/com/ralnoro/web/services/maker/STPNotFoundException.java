package com.ralnoro.web.services.maker;

import com.ralnoro.web.services.WSBaseException;

/**
 * A stored process that was asked for could not be found. It is not a WSGeneralException:
 * callers catch the two separately, the general one first.
 */
public class STPNotFoundException extends WSBaseException {

	/**
	 * Fixed serial version; change it only when the serialized form changes incompatibly.
	 */
	private static final long serialVersionUID = 1L;

	public STPNotFoundException(String msg) {
		super(msg);
	}

	public STPNotFoundException(Throwable cause) {
		super(cause);
	}

	public STPNotFoundException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
