/*
 * Logs a caller on from the Security header, keeps the result for the duration of one SOAP call,
 * and logs it off afterwards. The framework calls handleRequest before the endpoint and
 * afterCompletion after it. Both methods share the logged-on security context through one
 * message-context property, which is set only when a logon succeeded. The Username and Password
 * values are taken from a DOM copy of the header.
 */
package com.ralnoro.web.services.spring.endpoint.maker;

import com.ralnoro.svcs.authentication.client.AuthenticationException;
import com.ralnoro.svcs.authentication.client.AuthenticationServiceInterface;
import com.ralnoro.svcs.authentication.client.SecurityContext;
import com.ralnoro.svcs.authentication.client.SecurityContextHolder;
import com.ralnoro.web.services.Constants;
import com.ralnoro.web.services.WSException;

import java.util.Iterator;

import javax.xml.namespace.QName;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;

import org.apache.log4j.Logger;
import org.springframework.ws.context.MessageContext;
import org.springframework.ws.soap.SoapHeader;
import org.springframework.ws.soap.SoapHeaderElement;
import org.springframework.ws.soap.SoapMessage;
import org.springframework.ws.soap.server.SoapEndpointInterceptor;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Logs the caller on with the WS-Security UsernameToken of the request header and keeps the
 * security context on the thread for the endpoint; the context is logged off and cleared when the
 * call completes. A request without the header passes unchanged.
 */
public class UsernameTokenInterceptor implements SoapEndpointInterceptor
{
	private static final QName SECURITY_QNAME = new QName(Constants.SECURITY_ELEMENT_NS, Constants.SECURITY_ELEMENT);
	/**
	 * The key is prefixed with the class name so it does not clash with other message-context
	 * properties; afterCompletion uses it to find what handleRequest logged on.
	 */
	private static final String SECURITY_CONTEXT_PROPERTY = UsernameTokenInterceptor.class.getName() + ".securityContext";
	private static final Logger LOG = Logger.getLogger(UsernameTokenInterceptor.class);

	private AuthenticationServiceInterface _authenticationService;

	public void setAuthenticationService(AuthenticationServiceInterface authenticationService)
	{
		_authenticationService = authenticationService;
	}

	public boolean understands(SoapHeaderElement header)
	{
		// Claiming the Security header as understood keeps a mustUnderstand flag on it from
		// failing the request.
		return SECURITY_QNAME.equals(header.getName());
	}

	public boolean handleRequest(MessageContext messageContext, Object endpoint) throws Exception
	{
		SoapHeader header = ((SoapMessage) messageContext.getRequest()).getSoapHeader();
		if (header == null)
		{
			return true;
		}
		// Only the first Security header is read; any further ones are ignored.
		Iterator<SoapHeaderElement> securityIter = header.examineHeaderElements(SECURITY_QNAME);
		if (!securityIter.hasNext())
		{
			return true;
		}
		DOMResult result = new DOMResult();
		TransformerFactory.newInstance().newTransformer().transform(securityIter.next().getSource(), result);
		Node securityNode = result.getNode();
		// A fresh DOMResult is normally filled with a Document, so the Security element is its
		// first child; an Element result is used as it is.
		Element security = (securityNode instanceof Element) ? (Element) securityNode : (Element) securityNode.getFirstChild();
		String username = getTokenText(security, Constants.USERNAMETOKEN_PROFILE_USERNAME_ELEMENT);
		String password = getTokenText(security, Constants.USERNAMETOKEN_PROFILE_PASSWORD_ELEMENT);
		// A token without a username passes as if there were no header, so the endpoint runs
		// without a security context.
		if (username == null)
		{
			return true;
		}

		try
		{
			// A missing password is sent to logon as an empty string.
			SecurityContext securityContext = _authenticationService.logon(username, password != null ? password : "");
			SecurityContextHolder.setSecurityContext(securityContext);
			// Kept per message so afterCompletion logs off only a context this call logged on.
			messageContext.setProperty(SECURITY_CONTEXT_PROPERTY, securityContext);
			if (LOG.isDebugEnabled())
			{
				LOG.debug("Logged on with the username token of " + username);
			}
		}
		catch (AuthenticationException e)
		{
			// A failed logon becomes a client fault with the authentication code; nothing is
			// stored, so afterCompletion does nothing.
			WSException wse = new WSException(e);
			wse.setErrorCode(Constants.FAULT_ERROR_CODE_CLIENT_AUTHENTICATION);
			wse.setClientFault(true);
			throw wse;
		}
		return true;
	}

	public boolean handleResponse(MessageContext messageContext, Object endpoint)
	{
		return true;
	}

	public boolean handleFault(MessageContext messageContext, Object endpoint)
	{
		return true;
	}

	public void afterCompletion(MessageContext messageContext, Object endpoint, Exception ex)
	{
		SecurityContext securityContext = (SecurityContext) messageContext.getProperty(SECURITY_CONTEXT_PROPERTY);
		if (securityContext != null)
		{
			// Removed before logoff so the same context is logged off at most once for this
			// message.
			messageContext.removeProperty(SECURITY_CONTEXT_PROPERTY);
			_authenticationService.logoff(securityContext);
			SecurityContextHolder.clear();
		}
	}

	/**
	 * The text of the first UsernameToken child of that name, or null when there is none.
	 */
	private static String getTokenText(Element security, String name)
	{
		NodeList nodes = security.getElementsByTagNameNS(Constants.SECURITY_ELEMENT_NS, name);
		// The search covers all descendants, so it finds the values nested inside the
		// UsernameToken element.
		return nodes.getLength() > 0 ? nodes.item(0).getTextContent().trim() : null;
	}
}
