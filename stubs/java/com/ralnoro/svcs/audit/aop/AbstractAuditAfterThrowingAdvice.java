/* Stand-in for the maker's platform library: audits calls that throw. */
package com.ralnoro.svcs.audit.aop;

import com.ralnoro.svcs.audit.client.Audit;

import org.apache.log4j.Logger;
import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.AfterThrowing;

/**
 * The concrete @Aspect subclass declares auditPointcut() as its @Pointcut; after each matched
 * call that throws an Exception, its record goes to the audit log at INFO. A failure to build the
 * record is logged; the original exception goes on to the caller.
 */
public abstract class AbstractAuditAfterThrowingAdvice
{
	private static final Logger AUDIT = Logger.getLogger("com.ralnoro.svcs.audit");

	public abstract Audit createAuditRecord(Object target, Object[] arguments, Exception e);

	public abstract void auditPointcut();

	@AfterThrowing(pointcut = "auditPointcut()", throwing = "e", argNames = "jp,e")
	public void audit(JoinPoint jp, Exception e)
	{
		try {
			Audit record = createAuditRecord(jp.getTarget(), jp.getArgs(), e);
			if (record != null) {
				AUDIT.info(record.toString());
			}
		}
		catch (RuntimeException re) {
			AUDIT.warn("Could not write the audit record of " + jp.getSignature(), re);
		}
	}
}
