package com.ralnoro.web.services;

import java.io.IOException;
import java.io.InputStream;

/**
 * A holder for data produced by a stored process, such as an output stream or _WEBOUT. The data is
 * taken in with consume() and read back with getInputStream().
 */
public interface DataTargetInterface {

	/**
	 * The MIME type of the data, or null when none is known.
	 */
	public String getContentType();

	/**
	 * Sets the MIME type that getContentType() returns; null means no type is known.
	 */
	public void setContentType(String contentType);

	/**
	 * Returns a stream over the data consumed so far.
	 */
	public InputStream getInputStream();

	/**
	 * Reads the given stream and keeps its bytes.
	 */
	public void consume(InputStream is) throws IOException;
}
