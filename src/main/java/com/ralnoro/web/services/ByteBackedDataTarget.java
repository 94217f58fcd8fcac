package com.ralnoro.web.services;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;

/**
 * The ByteBackedDataTarget class serves as an in-memory byte array holder.
 */
public class ByteBackedDataTarget implements DataTargetInterface {
	private static final Logger LOG = Logger.getLogger(ByteBackedDataTarget.class);
	private String name = "";
	private static final int BUFFER_SIZE = 1024;

	/**
	 * Reused read buffer; consume() holds its monitor, so concurrent calls do not interleave their
	 * writes.
	 */
	final byte[] buffer = new byte[BUFFER_SIZE];  
	protected String contentType;
	protected ByteArrayOutputStream stream = new ByteArrayOutputStream();

	/**
	 * Default Constructor
	 */
	public ByteBackedDataTarget() {
		// Nothing to do, but we need a default constructor
	}

	/**
	 * Constructor with name parameter.
	 *
	 * @param name  Name of the byte array holder
	 */
	public ByteBackedDataTarget(String name) {
		this.name = name;
	}
	
	/**
	 * Set the content type to be associated with the data.
	 * @param contentType  Content type
	 */
	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	/**
	 * Consume the input and store it into a byte array (in memory)
	 * @param is InputStream
	 * 
	 */
	public void consume(InputStream is) throws IOException {
		synchronized(this.buffer) {	
			if (LOG.isDebugEnabled())
				LOG.debug("Streaming output for '" + this.name + "' stream:");
	
			// Running byte offset, used only for the hex dump; it advances only while debug
			// logging is enabled.
			int cumlen = 0;
			int readBytes = 0;
			// Stops on 0 as well as -1, so a stream that reads zero bytes ends consumption early.
			while ((readBytes = is.read(this.buffer)) > 0) {
				this.stream.write(this.buffer, 0, readBytes);
				if (LOG.isDebugEnabled()) {
					LOG.debug( Util.printHexChars(this.name, this.buffer, readBytes, cumlen) );
					cumlen += readBytes;
				}
			}
			// Repeated consume() calls append to the same stream; earlier data is never cleared.
			this.stream.flush();
		}
	}
			
	/**
	 * Get the content type for the current byte array
	 * @return String
	 */
	public String getContentType() {
		return this.contentType;
	}

	/**
	 * Get an input stream for this byte array
	 * @return InputStream
	 */
	public InputStream getInputStream() {
		// Each call returns a new stream over a snapshot of the bytes written so far.
		return new ByteArrayInputStream(this.stream.toByteArray());
	}

}
