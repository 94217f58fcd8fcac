/*
 * Builds the audit record for a web service call that returned normally. It takes the caller
 * identity from the current security context and adds the service name, request XML and response
 * text as entries, plus an executor name and the current time. Apart from the success flag and the
 * response entry, it fills the record the same way as the failure advice.
 */
package com.ralnoro.web.services.audit;

import com.ralnoro.svcs.audit.aop.AbstractAuditAfterReturningAdvice;
import com.ralnoro.svcs.audit.client.ActionExecutor;
import com.ralnoro.svcs.audit.client.Audit;
import com.ralnoro.svcs.audit.client.AuditEntry;
import com.ralnoro.svcs.authentication.client.SecurityContext;
import com.ralnoro.svcs.authentication.client.SecurityContextHolder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.axiom.om.OMElement;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;

/**
 * Successful Service Invocation aspect.
 * 
 * This advice will be called when 
 * the specified Pointcut completes execution.
 * 
 */

@Aspect
public class SuccessfulServiceInvocationAdvice extends AbstractAuditAfterReturningAdvice
{

	public Audit createAuditRecord( Object target, Object[] arguments, Object value )
	{
		SecurityContext ctx = SecurityContextHolder.getSecurityContext();
		// Assumes the intercepted method's first argument is the request element and its second is
		// the service name; other types throw ClassCastException here or below.
		OMElement request = (OMElement)arguments[0];

		Audit auditRecord = new Audit();
		auditRecord.setObjectType("webservice");
		auditRecord.setActionType("Submit");
		auditRecord.setActionSucceeded( true);

		if ( ctx != null)
		{
			// Session and user come from the context's key and id; with no context, both are set
			// to "unavailable".
			auditRecord.setSessionId(ctx.getKey());
			auditRecord.setUserId(ctx.getId());
		}
		else
		{
			auditRecord.setSessionId("unavailable");
			auditRecord.setUserId("unavailable");
		}

		// Exactly three entries are added, so the list is sized to 3.
		List<AuditEntry> entryList = new ArrayList<AuditEntry>(3);
		AuditEntry entry = new AuditEntry();
		entry.setPropertyName("ServiceName");
		entry.setNewValue((String)arguments[1]);
		entryList.add(entry);
		
		entry = new AuditEntry();
		entry.setPropertyName("Request");
		entry.setNewValue(request.toString());
		entryList.add(entry);
		
		entry = new AuditEntry();
		// Any returned object is stored as its toString text.
		entry.setPropertyName("Response");
		// A call that returned no response is recorded with the text "null".
		entry.setNewValue(String.valueOf(value));
		entryList.add(entry);

		auditRecord.setAuditEntries(entryList);

		ActionExecutor actionExecutor = new ActionExecutor();
		actionExecutor.setExecutorName("BI Web Services for Java 9.3");
		auditRecord.setActionExecutor(actionExecutor);
		
		auditRecord.setTimestamp(new Date());

		return auditRecord;
	}

	/**
	 * Poincut definition for intercepting specific sas web services invocations
	 */                                                                                    
	@Pointcut("execution(* com.ralnoro.web.services.spring.endpoint.maker.DynamicAxiomEndpointInvoker.invokeWithServiceName(..))")
	public void auditPointcut() {}

}
