/* Stand-in for the maker's platform library: audits calls that return. */
package com.ralnoro.svcs.audit.aop;

import com.ralnoro.svcs.audit.client.Audit;

import org.apache.log4j.Logger;
import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.AfterReturning;

/**
 * The concrete @Aspect subclass declares auditPointcut() as its @Pointcut; after each matched
 * call that returns, its record goes to the audit log at INFO. A failure to build the record is
 * logged and does not reach the caller.
 */
public abstract class AbstractAuditAfterReturningAdvice
{
	private static final Logger AUDIT = Logger.getLogger("com.ralnoro.svcs.audit");

	public abstract Audit createAuditRecord(Object target, Object[] arguments, Object value);

	public abstract void auditPointcut();

	@AfterReturning(pointcut = "auditPointcut()", returning = "value", argNames = "jp,value")
	public void audit(JoinPoint jp, Object value)
	{
		try {
			Audit record = createAuditRecord(jp.getTarget(), jp.getArgs(), value);
			if (record != null) {
				AUDIT.info(record.toString());
			}
		}
		catch (RuntimeException e) {
			AUDIT.warn("Could not write the audit record of " + jp.getSignature(), e);
		}
	}
}
