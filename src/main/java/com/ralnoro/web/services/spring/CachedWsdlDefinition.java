/*
 * Wraps another WSDL definition with a millisecond timestamp, passing getSource through to it and
 * taking equality and hash code from it, so a wrapper matches its delegate or another wrapper
 * around an equal one.
 */
package com.ralnoro.web.services.spring;

import java.util.Calendar;

import javax.xml.transform.Source;

import org.springframework.ws.wsdl.WsdlDefinition;

public class  CachedWsdlDefinition implements WsdlDefinition{
	protected WsdlDefinition delegate;
	protected long timestamp = 0;
	public WsdlDefinition getDelegate(){
		return delegate;
	}
	public void setDelegate(WsdlDefinition def){
		// Self-delegation would make getSource call itself without end.
		if(def == this){
			throw new IllegalArgumentException("Cannot use self as delegate");
		}
		delegate = def;
	}
	public long getTimestamp(){
		return timestamp;
	}
	public void setTimestamp(long timestamp){
		this.timestamp = timestamp;
	}
	public CachedWsdlDefinition(WsdlDefinition def){
		// Stamps the wrapper with the current time in epoch milliseconds.
		this(def,Calendar.getInstance().getTimeInMillis());
	}
	public CachedWsdlDefinition(WsdlDefinition def, long timestamp){
		setDelegate(def);
		setTimestamp(timestamp);
	}
	public Source getSource() {
		return delegate.getSource();
	}
	public boolean equals(Object obj){
		if(obj instanceof CachedWsdlDefinition){
			CachedWsdlDefinition other = (CachedWsdlDefinition)obj;
			return delegate.equals(other.delegate);
		}else if(obj instanceof WsdlDefinition){
			// A bare definition is compared straight against the delegate.
			return delegate.equals(obj);
		}
		return false;

	}
	public int hashCode(){
		return delegate.hashCode();
	}
}
