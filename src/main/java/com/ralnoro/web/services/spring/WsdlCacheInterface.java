package com.ralnoro.web.services.spring;

/**
 * A cache of generated WSDL definitions keyed by the request that asked for them.
 */
public interface WsdlCacheInterface {

	public boolean contains(RequestInformation path);

	/**
	 * Returns the cached definition, or null when there is none.
	 */
	public CachedWsdlDefinition get(RequestInformation path);

	/**
	 * Stores a definition and returns the one it replaced, if any.
	 */
	public CachedWsdlDefinition put(RequestInformation path, CachedWsdlDefinition wsdl);

	/**
	 * Drops every cached definition.
	 */
	public void reload();
}
