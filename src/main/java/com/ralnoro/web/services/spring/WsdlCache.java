package com.ralnoro.web.services.spring;

import java.util.concurrent.ConcurrentHashMap;

import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedResource;

/**
 * The WSDL cache is responsible for storing instances of previously
 * generated WSDLs.
 */
@ManagedResource(description = "SAS BIWS Message Dispatcher Servlet")
public class WsdlCache extends ConcurrentHashMap<RequestInformation, CachedWsdlDefinition> implements
        WsdlCacheInterface {
	/**
	 * Entries are kept until reload is called; nothing here ever evicts them or caps the size.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Concurrent requests and the managed reload share the map, so it is a concurrent one.
	 */
	public boolean contains(RequestInformation path) {
        return super.containsKey(path);
    }

    public CachedWsdlDefinition get(RequestInformation path) {
        return super.get(path);
    }

    @Override
    public CachedWsdlDefinition put(RequestInformation path, CachedWsdlDefinition wsdl) {
        return super.put(path, wsdl);
    }

    @ManagedOperation(description = "Resets the WSDL definition cache by clearing all WSDL entries")
    public void reload() {
        super.clear();
    }
}
