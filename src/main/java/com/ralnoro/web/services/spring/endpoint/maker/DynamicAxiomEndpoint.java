package com.ralnoro.web.services.spring.endpoint.maker;

import com.ralnoro.svcs.commons.webservice.impl.endpoint.AbstractAxiomEndpoint;
import com.ralnoro.svcs.commons.webservice.impl.endpoint.MessageContextHolder;
import com.ralnoro.web.services.Constants;
import com.ralnoro.web.services.spring.RequestInformation;
import com.ralnoro.web.services.spring.Utilities;

import javax.servlet.http.HttpServletRequest;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMOutputFormat;
import org.apache.log4j.Logger;
import org.springframework.ws.context.MessageContext;
import org.springframework.ws.soap.axiom.AxiomSoapMessage;
import org.springframework.ws.transport.context.TransportContext;
import org.springframework.ws.transport.context.TransportContextHolder;
import org.springframework.ws.transport.http.HttpServletConnection;

/**
 * The default endpoint of the services servlet. It runs an operation of a generated service, or a
 * stored process named by its path, as the request URL says, through the dynamic invoker.
 */
public class DynamicAxiomEndpoint extends AbstractAxiomEndpoint
{
	private DynamicAxiomEndpointInvokerInterface _invoker;
	private static final Logger LOG = Logger.getLogger(DynamicAxiomEndpoint.class);

	public void setInvoker(DynamicAxiomEndpointInvokerInterface invoker)
	{
		_invoker = invoker;
	}

	@Override
	public OMElement invokeInternal(OMElement payloadElement) throws Exception
	{
		// Bound to the thread, so this holds only while the servlet is handling this request.
		TransportContext transportContext = TransportContextHolder.getTransportContext();
		// The cast holds only for the HTTP servlet transport; any other connection fails here with
		// a ClassCastException.
		HttpServletRequest request = ((HttpServletConnection) transportContext.getConnection()).getHttpServletRequest();

		// A stored process URL names the process by its path, which the invoker tells from a
		// service name by its slashes.
		RequestInformation info = Utilities.getRequestInformation(request);
		String serviceName = info.getServiceName();
		if (info.getStoredProcesses() != null && !info.getStoredProcesses().isEmpty())
		{
			// Only the first path is used; getRequestInformation puts at most one there.
			serviceName = info.getStoredProcesses().iterator().next();
		}
		if (LOG.isDebugEnabled())
		{
			LOG.debug("Dynamic invocation of " + serviceName);
		}

		// Falls back to the default encoding constant when the request names none.
		String charsetEncoding = request.getCharacterEncoding() != null ? request.getCharacterEncoding() : Constants.DEFAULT_UTF8_CHAR_ENCODING;
		// A fresh format for every call; the invoker fills it in, so it must exist before the call
		// and be applied after it.
		OMOutputFormat outputFormat = new OMOutputFormat();
		OMElement responseElement = _invoker.invokeWithServiceName(payloadElement, serviceName, charsetEncoding, outputFormat);

		// The invoker chooses MTOM or SOAP with attachments; the response message writes itself in
		// that format.
		MessageContext messageContext = MessageContextHolder.getMessageContext();
		((AxiomSoapMessage) messageContext.getResponse()).setOutputFormat(outputFormat);
		return responseElement;
	}
}
