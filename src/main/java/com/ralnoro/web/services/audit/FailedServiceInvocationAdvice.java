/*
 * Builds the audit record for a web service call that threw an exception. It reads the caller
 * identity from the current security context and records the service name, the request XML, the
 * thrown exception and, if one exists, the deepest cause in its chain. It then stamps the record
 * with an executor name and the current time. It differs from the success advice by marking the
 * action as not succeeded and adding exception entries instead of a response.
 */
package com.ralnoro.web.services.audit;

import com.ralnoro.svcs.audit.aop.AbstractAuditAfterThrowingAdvice;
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
 * Failed Service Invocation aspect.  This advice will be called after 
 * the execution of the called Pointcut,
 * if an exception occurred.
 * 
 */
@Aspect
public class FailedServiceInvocationAdvice extends AbstractAuditAfterThrowingAdvice {

	public Audit createAuditRecord(Object target, Object[] arguments, Exception e)
	{
		SecurityContext ctx = SecurityContextHolder.getSecurityContext();
		// The intercepted method must take the request element first and the service name second;
		// other argument types fail these casts with ClassCastException.
		OMElement request = (OMElement)arguments[0];

		Audit auditRecord = new Audit();
		auditRecord.setObjectType("webservice");
		auditRecord.setActionType("Submit");
		auditRecord.setActionSucceeded(false);

		if ( ctx != null)
		{
			auditRecord.setSessionId(ctx.getKey());
			auditRecord.setUserId( ctx.getId() );
		}
		else
		{
			// Without a security context, both identity fields get the text "unavailable" rather
			// than being left null.
			auditRecord.setSessionId( "unavailable" );
			auditRecord.setUserId( "unavailable" );
		}
		
		// Capacity 4 matches the most entries this method adds: three fixed ones plus an optional
		// root cause.
		List<AuditEntry> entryList = new ArrayList<AuditEntry>(4);
		AuditEntry entry = new AuditEntry();
		entry.setPropertyName("ServiceName");
		entry.setNewValue((String)arguments[1]);
		entryList.add(entry);
		
		entry = new AuditEntry();
		entry.setPropertyName("Request");
		entry.setNewValue(request.toString());
		entryList.add(entry);
		
		entry = new AuditEntry();
		entry.setPropertyName("Exception");
		entry.setNewValue( e.getClass().getName() + ": " + e.getLocalizedMessage() );
		entryList.add(entry);
		
		// Walks the cause chain to its last link, so an e caused by A, which is caused by B,
		// records B; if e has no cause, no root cause entry is written.
		Throwable rootCause = e.getCause();
		while ( rootCause != null && rootCause.getCause() != null )
			rootCause = rootCause.getCause();
		if ( rootCause != null ) {
			entry = new AuditEntry();
			entry.setPropertyName("Root cause");
			entry.setNewValue( rootCause.getClass().getName() + ": " + rootCause.getLocalizedMessage() );
			entryList.add(entry);
		}
		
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
