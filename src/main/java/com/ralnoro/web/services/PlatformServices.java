/*
 * Holds service references set through setters and builds one shared AnonymousContext on first
 * need. init reads DynamicPromptsSupport from the metadata config and passes it to the context. If
 * building the context fails, the error is logged and the field stays null, so getAnonymousContext
 * can return null and will try again on its next call. init and destroy run under the instance
 * lock, while getAnonymousContext reads the volatile field without it. The config DAO and the
 * services must be set before the first init.
 */
package com.ralnoro.web.services;

import com.ralnoro.services.information.InformationServiceInterface;
import com.ralnoro.services.session.SessionServiceInterface;
import com.ralnoro.svcs.authentication.client.AuthenticationServiceInterface;
import com.ralnoro.svcs.authentication.client.SubjectProviderInterface;
import com.ralnoro.svcs.authentication.helper.RemoteToLocalContextConverterInterface;
import com.ralnoro.web.services.dao.ConfigDAO;

import java.rmi.RemoteException;
import java.util.Properties;

import org.apache.log4j.Logger;

public class PlatformServices {

	private AuthenticationServiceInterface authenticationService;
	private RemoteToLocalContextConverterInterface contextConverter;
	private SubjectProviderInterface subjectProvider;
	// Volatile, so a context built under the lock is seen whole by getAnonymousContext's unlocked read.
	private volatile AnonymousContext anonymousContext;
	private SessionServiceInterface sessionService;
	private InformationServiceInterface informationService;
	private Properties environmentProperties;
    private ConfigDAO configDAO;
    
    /**
     * Logger instance.
     */
    private static final Logger LOG = Logger.getLogger(PlatformServices.class);

    /**
     * The null check inside the lock means two first callers racing here build only one context.
     */
    public synchronized void init() {
        if (anonymousContext == null) {
            try {
                Properties configProps = configDAO.getMetadataConfig();
                boolean enableDynamicPrompts = true;
                // Support is off only when the key exists and does not parse as true; "TRUE" keeps
                // it on, while "yes" or an empty value turns it off.
                if (configProps.containsKey("DynamicPromptsSupport")) {
                    String strDPSupport = configProps.getProperty("DynamicPromptsSupport");
                    if (!Boolean.parseBoolean(strDPSupport)) {
                        enableDynamicPrompts = false;
                    }
                }
                anonymousContext = new AnonymousContext(authenticationService,
                                                        contextConverter,
                                                        sessionService,
                                                        environmentProperties,
                                                        enableDynamicPrompts);
            } catch (WSException e) {
                // On failure the field stays null, so the next getAnonymousContext call runs init
                // again.
                LOG.error("Error initializing the anonymous user context", e);
            } catch (RemoteException e) {
                LOG.error("Error initializing the anonymous user context", e);
            }
        }
    }
    
    /**
     * Destroys the context but keeps the reference, so a later getAnonymousContext returns the
     * destroyed context and does not rebuild it.
     */
    public synchronized void destroy() {
        if (anonymousContext != null) {
            anonymousContext.destroy();
        }
    }
	
	public Properties getEnvironmentProperties() {
		return environmentProperties;
	}

	public void setEnvironmentProperties(Properties environmentProperties) {
		this.environmentProperties = environmentProperties;
	}

	public InformationServiceInterface getInformationService() {
		return informationService;
	}

	public void setInformationService(
			InformationServiceInterface informationService) {
		this.informationService = informationService;
	}

	public SessionServiceInterface getSessionService() {
		return sessionService;
	}

	public void setSessionService(SessionServiceInterface sessionService) {
		this.sessionService = sessionService;
	}

	public AuthenticationServiceInterface getAuthenticationService() {
		return authenticationService;
	}

	public RemoteToLocalContextConverterInterface getContextConverter() {
		return contextConverter;
	}

	public SubjectProviderInterface getSubjectProvider() {
		return subjectProvider;
	}

	/**
	 * Unlocked fast path; when the field is null, init checks it again under the lock before
	 * building.
	 */
	public AnonymousContext getAnonymousContext() {
		if (anonymousContext == null) {
			init();
		}
		return anonymousContext;
	}

	public void setContextConverter(
			RemoteToLocalContextConverterInterface contextConverter) {
		this.contextConverter = contextConverter;
	}

	/**
	 * A context set here is used as it is; init will not build another while this field is
	 * non-null.
	 */
	public void setAnonymousContext(AnonymousContext anonContext) {
		this.anonymousContext = anonContext;
	}

	public void setSubjectProvider(SubjectProviderInterface subjectProvider) {
		this.subjectProvider = subjectProvider;
	}

	public void setAuthenticationService(
			AuthenticationServiceInterface authService) {
		this.authenticationService = authService;
	}

    public void setConfigDAO(ConfigDAO configDAO) {
        this.configDAO = configDAO;
    }
}
