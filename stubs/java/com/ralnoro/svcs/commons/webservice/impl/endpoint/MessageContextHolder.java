/* Stand-in for the maker's platform library: the message context of the current thread. */
package com.ralnoro.svcs.commons.webservice.impl.endpoint;

import org.springframework.ws.context.MessageContext;

public class MessageContextHolder
{
	private static final ThreadLocal<MessageContext> CONTEXT = new ThreadLocal<MessageContext>();

	public static MessageContext getMessageContext()
	{
		return CONTEXT.get();
	}

	public static void setMessageContext(MessageContext messageContext)
	{
		CONTEXT.set(messageContext);
	}

	public static void clear()
	{
		CONTEXT.remove();
	}
}
