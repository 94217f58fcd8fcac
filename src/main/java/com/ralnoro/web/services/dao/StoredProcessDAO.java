/*
 * Supplies stored-process metadata for web service generation, working under the session of the
 * injected secure user. One method turns a set of metadata paths into SPMetadata through Helper.
 * The other finds a registered SOAP service by name and assembles a GeneratedService from that
 * service's stored processes and its Namespace property. The secure user, SOAP registry and
 * information service come in through setters and must be set before the methods that use them are
 * called. A RemoteException or WSException from these calls reaches the caller wrapped in a
 * WSGenerationException.
 */
package com.ralnoro.web.services.dao;

import com.ralnoro.framework.annotation.services.ServerEnvironment;
import com.ralnoro.services.information.InformationServiceInterface;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.svcs.authentication.client.SecurityContext;
import com.ralnoro.svcs.registry.client.RegisteredService;
import com.ralnoro.svcs.registry.client.SoapRegistryInterface;
import com.ralnoro.web.services.WSException;
import com.ralnoro.web.services.maker.Helper;
import com.ralnoro.web.services.maker.SPMetadata;
import com.ralnoro.web.services.maker.WSGenerationException;
import com.ralnoro.web.services.spring.endpoint.maker.GeneratedService;
import com.ralnoro.web.services.spring.endpoint.maker.GeneratedServiceInterface;

import java.rmi.RemoteException;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Repository;

@ServerEnvironment
@Repository
public class StoredProcessDAO implements StoredProcessDAOInterface {

    private static final Logger LOGGER = Logger.getLogger(StoredProcessDAO.class);

    protected UserContextInterface secureUser;
    protected SoapRegistryInterface soapRegistry;
    protected InformationServiceInterface informationService;

    public void setInformationService(InformationServiceInterface informationService) {
        this.informationService = informationService;
    }

    public SoapRegistryInterface getSoapRegistry(){
		return this.soapRegistry;
	}

	public void setSoapRegistry(SoapRegistryInterface soapRegistry){
		this.soapRegistry=soapRegistry;
	}

	public UserContextInterface getSecureUser() {
        return secureUser;
    }

    public void setSecureUser(UserContextInterface securedUser) {
        this.secureUser = securedUser;
    }

	@Override
    public List<SPMetadata> getStoredProcessMetadata(final Set<String> storedProcessPaths) throws WSGenerationException {
        try {
            final SessionContextInterface sessionContext = secureUser.getSessionContext();

            // The set is copied into an array sized to it, so Helper sees the set's iteration
            // order. An empty set gives an empty array.
            return Helper.processMetadata(sessionContext, storedProcessPaths.toArray(new String[storedProcessPaths.size()]));
        }
        catch (RemoteException e) {
            // Only the remote failure is logged here; a WSException from Helper is wrapped below
            // without a log entry.
            LOGGER.error("Could not get metadata for stored processes", e);
            throw new WSGenerationException("Remote exception trying to access stored process", e);
        }
        catch (WSException e) {
            throw new WSGenerationException("Exception trying to process metadata for stored processes", e);
        }
    }

    @Override
    public GeneratedServiceInterface getGeneratedServiceMetadata(final String serviceName) throws WSGenerationException {
        try {
            // The registry lookup runs under a security context keyed on the session's entity key.
            // The session context is fetched again for Helper rather than reused from here.
            final SecurityContext context = new SecurityContext(secureUser.getSessionContext().getEntityKey());
            final RegisteredService service = soapRegistry.getSoapService(context, serviceName);

            // A name with no registration ends the call with an exception instead of returning an
            // empty service.
            if (null == service) {
                throw new WSGenerationException("No generated service with name "+serviceName);
            }

            final List<SPMetadata> storedProcesses = Helper.getMetadataForService(informationService,
                secureUser.getSessionContext(), service);
            // The target namespace of the result is read from the registered service's Namespace
            // property.
            final String targetNamespace = service.getProperty("Namespace");

            return new GeneratedService(serviceName, targetNamespace, storedProcesses, null);
        }
        catch (RemoteException e) {
            throw new WSGenerationException(e);
        }
        catch (WSException e) {
            throw new WSGenerationException(e);
        }
    }

}
