package com.ralnoro.web.services.spring.endpoint.maker;

import com.ralnoro.web.services.WSException;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMOutputFormat;

/**
 * Runs the stored process a request payload asks for and returns the response payload. It is a
 * Spring bean reached through this interface so that the audit aspects can wrap it.
 */
public interface DynamicAxiomEndpointInvokerInterface {

	/**
	 * @param payloadElement the request payload; its name is the operation
	 * @param serviceName a registered service name, or a stored process path (it holds a '/')
	 * @param charsetEncoding the character encoding of the response
	 * @param outputFormat set by the call for MTOM or SOAP with attachments; the caller applies it
	 *        to the response message
	 * @return the response payload
	 */
	public OMElement invokeWithServiceName(OMElement payloadElement, String serviceName, String charsetEncoding,
			OMOutputFormat outputFormat) throws WSException;
}
