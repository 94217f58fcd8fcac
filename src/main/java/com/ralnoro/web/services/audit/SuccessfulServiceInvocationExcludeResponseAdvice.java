/*
 * Builds the audit record for a web service call that returned normally, but unlike the success
 * advice that logs the response, it records only the service name and the request XML. The
 * returned value passed in is not read. Caller identity comes from the current security context,
 * and the record is stamped with an executor name and the current time. Its pointcut names the
 * same method as the other two advices.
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
 * Excludes the service response from the audit entry.
 * 
 * This advice will be called when 
 * the specified Pointcut completes execution.
 * 
 */

@Aspect
public class SuccessfulServiceInvocationExcludeResponseAdvice extends AbstractAuditAfterReturningAdvice {

       public Audit createAuditRecord( Object target, Object[] arguments, Object value )
       {
                SecurityContext ctx = SecurityContextHolder.getSecurityContext();
                // The first intercepted argument must be an OMElement and the second a String; any
                // other types throw ClassCastException.
                OMElement request = (OMElement)arguments[0];

                Audit auditRecord = new Audit();
                auditRecord.setObjectType("webservice");
                auditRecord.setActionType("Submit");
                // The action is "Submit" on a "webservice" object, the same as in the failure
                // advice, so only this flag separates the two outcomes in the record.
                auditRecord.setActionSucceeded( true);

                if ( ctx != null)
                {
                        auditRecord.setSessionId(ctx.getKey());
                        auditRecord.setUserId(ctx.getId());
                }
                else
                {
                        // A missing security context still yields a record, with "unavailable" as
                        // both session and user.
                        auditRecord.setSessionId("unavailable");
                        auditRecord.setUserId("unavailable");
                }

                // Sized to 2 for the service name and request entries.
                List<AuditEntry> entryList = new ArrayList<AuditEntry>(2);
                AuditEntry entry = new AuditEntry();
                entry.setPropertyName("ServiceName");
                entry.setNewValue((String)arguments[1]);
                entryList.add(entry);
                
                entry = new AuditEntry();
                entry.setPropertyName("Request");
                entry.setNewValue(request.toString());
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
