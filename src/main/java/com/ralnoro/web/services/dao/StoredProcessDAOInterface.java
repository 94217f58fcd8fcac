/*
 * Contract for fetching stored-process metadata, either from a set of metadata paths or through a
 * generated service registered under a name; both signal failure with WSGenerationException.
 */
package com.ralnoro.web.services.dao;

import com.ralnoro.web.services.maker.SPMetadata;
import com.ralnoro.web.services.maker.WSGenerationException;
import com.ralnoro.web.services.spring.endpoint.maker.GeneratedServiceInterface;

import java.util.List;
import java.util.Set;

public interface StoredProcessDAOInterface {

    public List<SPMetadata> getStoredProcessMetadata(final Set<String> metadataPaths) throws WSGenerationException;

	public GeneratedServiceInterface getGeneratedServiceMetadata(final String name) throws WSGenerationException;
}
