/* Stand-in for the maker's platform library: a Spring-WS endpoint over Axiom payloads. */
package com.ralnoro.svcs.commons.webservice.impl.endpoint;

import org.apache.axiom.om.OMElement;
import org.springframework.ws.context.MessageContext;
import org.springframework.ws.server.endpoint.MessageEndpoint;
import org.springframework.ws.soap.axiom.AxiomSoapMessage;

/**
 * Hands the first element of the request body to invokeInternal and adds what it returns (when
 * not null) to the response body. The message context is in MessageContextHolder during the call.
 */
public abstract class AbstractAxiomEndpoint implements MessageEndpoint
{
	public void invoke(MessageContext messageContext) throws Exception
	{
		MessageContextHolder.setMessageContext(messageContext);
		try {
			AxiomSoapMessage request = (AxiomSoapMessage) messageContext.getRequest();
			OMElement payload = request.getAxiomMessage().getSOAPEnvelope().getBody().getFirstElement();
			OMElement result = invokeInternal(payload);
			if (result != null) {
				AxiomSoapMessage response = (AxiomSoapMessage) messageContext.getResponse();
				response.getAxiomMessage().getSOAPEnvelope().getBody().addChild(result);
			}
		}
		finally {
			MessageContextHolder.clear();
		}
	}

	public abstract OMElement invokeInternal(OMElement payload) throws Exception;
}
