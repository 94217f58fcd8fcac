package com.ralnoro.web.services.spring;

import com.ralnoro.web.services.maker.STPNotFoundException;
import com.ralnoro.web.services.maker.WSGeneralException;

import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactoryUtils;
import org.springframework.ws.wsdl.WsdlDefinition;

/**
 * This extended version of Spring's MessageDispatcherServlet adds 
 * support for dynamic WSDL generation.
 */
public class MessageDispatcherServlet extends
        org.springframework.ws.transport.http.MessageDispatcherServlet {

	private static final long serialVersionUID = 1L;
	private Map<String, WsdlDefinition> wsdlDefinitions;
    protected WsdlCacheInterface wsdlCache;
    protected WsdlGeneratorInterface wsdlGenerator;
    private static final Logger LOGGER = Logger.getLogger(MessageDispatcherServlet.class);

    /**
     * If the case the WSDL cannot be served from Spring's WsdlDefinitionHandlerAdapter,
     * we look for one a WsdlGeneratorInterface implementation that will generate the
     * configuration dynamically based on the input stored process(es).  The requested
     * stored process will be cached for future requests.
     */
    @Override
    protected WsdlDefinition getWsdlDefinition(HttpServletRequest request) {
        // Definitions that Spring resolves itself always take precedence over configured or
        // generated ones.
        WsdlDefinition definition = super.getWsdlDefinition(request);
        if(definition != null){
        	//We have a valid WSDL definition
        	return definition;
        }
        final String fullUrl = request.getRequestURL().toString();
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Got WSDL request for " + fullUrl);
        }
        final RequestInformation info = Utilities.getRequestInformation(request);
        if (info.isWsdlRequest()) {
            // A WSDL bean whose name matches the service name overrides generation for that
            // service.
            definition = wsdlDefinitions.get(info.getServiceName());
            if (definition != null) {
            	//We have a WSDL definition specifically defined for this service
                return definition;
            }
            if (wsdlGenerator != null) { 
            	//No WSDL definition configured for this service and a WSDL
            	//generator has been defined. Check the cache for a 
            	//previously cached WSDL request.
            	boolean forceRegen = request.getParameter("reload") != null;
                // wsdlCache is only looked up when a generator exists, because this branch is
                // guarded by the generator check.
                // One lookup, so a reload in between cannot turn a cached entry into null.
                CachedWsdlDefinition cached = wsdlCache.get(info);
                if (cached != null && !forceRegen) {
                    return cached;
                } else {
                	//Generate a new WSDL meaning not previously cached or the reload
                	//parameter was specified.
                    try{
	                	// The service name, stored process set and URI come from the request. The
	                	// cache key is the whole RequestInformation, so the same service reached
	                	// at a different URI gets its own entry.
	                	WsdlDefinition def = wsdlGenerator.get(info.getServiceName(),info.getStoredProcesses(),
	                			info.getUri());
	                	if(def == null){
	                		// A failed generation is not cached, so the next request will try to
	                		// generate again.
	                		return null;
	                	}
	                    // The wrapper records the generation time, and getLastModified reports it.
	                    // The unwrapped definition is returned to the caller.
	                    wsdlCache.put(info, new CachedWsdlDefinition(def));
	                    return def;
                    }catch(WSGeneralException e){
                    	// Both generation exceptions end up as a null definition, the same result
                    	// as an unknown service; a failed generation logs its cause.
                    	LOGGER.error("WSDL generation failed for " + fullUrl, e);
                    	return null;
                    }catch(STPNotFoundException e){
                    	return null;
                    }
                }
            }
        }
        return null;
    }

    @Override
    protected long getLastModified(HttpServletRequest httpServletRequest) {
    	final RequestInformation info = Utilities.getRequestInformation(httpServletRequest);
        if (info.isWsdlRequest()) {
        	// A WSDL request that is not cached yet returns -1, which tells the servlet that no
        	// last-modified time is known.
        	CachedWsdlDefinition cached = wsdlCache.get(info);
        	if(cached != null){
        		return cached.getTimestamp();
        	}else{
        		return -1L;
        	}
        }
    	return super.getLastModified(httpServletRequest);
    }

     /**
     * Initializes the strategy objects that this servlet uses.
     * <p>May be overridden in subclasses in order to initialize further strategy objects.
     */
    protected void initFrameworkServlet() throws ServletException, BeansException {
        super.initFrameworkServlet();
        initWsdlDefinitions();
        // A generator bean is required. With the third argument true, prototype beans count too;
        // with the fourth false, lazy factory beans are not initialised eagerly.
        wsdlGenerator = BeanFactoryUtils.beanOfTypeIncludingAncestors(getWebApplicationContext(), WsdlGeneratorInterface.class, true, false);
        if (logger.isDebugEnabled()) {
            logger.debug("Found wsdl generator");
        }
        // A cache bean is also required, and only one is allowed. Every servlet in the context
        // shares that cache.
        wsdlCache = BeanFactoryUtils.beanOfTypeIncludingAncestors(getWebApplicationContext(), WsdlCacheInterface.class, true, false);
    }

    /**
     * Initializes the wsdlDefinitions that this strategy uses. Called by {@link #initFrameworkServlet()}.
     */
    private void initWsdlDefinitions() {
        // This collects every WsdlDefinition bean, keyed by bean name, so that getWsdlDefinition
        // can look them up by service name.
        wsdlDefinitions = BeanFactoryUtils.beansOfTypeIncludingAncestors(getWebApplicationContext(), WsdlDefinition.class, true,
                false);
    }


}
