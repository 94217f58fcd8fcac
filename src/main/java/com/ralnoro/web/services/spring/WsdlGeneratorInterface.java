package com.ralnoro.web.services.spring;

import com.ralnoro.web.services.maker.STPNotFoundException;
import com.ralnoro.web.services.maker.WSGeneralException;

import java.util.Set;

import org.springframework.ws.wsdl.WsdlDefinition;

/**
 * Generates a WSDL definition for the supplied metadata. One route path may resolve to one or
 * more web methods, depending on the implementation.
 */
public interface WsdlGeneratorInterface {

	/**
     * Returns the WsdlDefinition for either a wsdl:service or soap:address location
     * based on the passed list of stored process paths or the metadata of the
     * named generated service
     */
    WsdlDefinition get(String serviceName, Set<String> storedProcessPaths, String executionUri) throws STPNotFoundException,WSGeneralException;
}
