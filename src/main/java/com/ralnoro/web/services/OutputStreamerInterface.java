package com.ralnoro.web.services;

import java.io.OutputStream;

/**
 * A source of input data for a stored process, such as a request stream or attachment. The data is
 * written to the stream the stored process reads from.
 */
public interface OutputStreamerInterface {

	/**
	 * Writes the data to the given stream and closes it.
	 */
	public void stream(OutputStream os);

	/**
	 * The MIME type of the data, or null when the request named none.
	 */
	public String getContentType();

	/**
	 * Sets the MIME type that getContentType() returns; null means the request named none.
	 */
	public void setContentType(String contentType);
}
