package com.ralnoro.web.services;

import com.ralnoro.framework.commons.holders.ClientApplicationNameHolder;
import com.ralnoro.prompts.DataProviderInterface;
import com.ralnoro.prompts.valueprovider.dynamic.DataProvider;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.storage.exception.ServerConnectionException;
import com.ralnoro.svcs.authentication.client.AuthenticationException;
import com.ralnoro.svcs.authentication.client.AuthenticationServiceInterface;
import com.ralnoro.svcs.authentication.client.SecurityContext;
import com.ralnoro.svcs.authentication.client.SecurityContextHolder;
import com.ralnoro.svcs.authentication.client.SubjectMatter;

import java.rmi.RemoteException;
import java.security.Principal;
import java.text.MessageFormat;
import java.util.Properties;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

/**
 * Finds a security context for one request and sets up the matching local session; destroy() must
 * be called to release what was taken.
 */
public class SecurityContextHelper {
    private boolean _isUsingAnonCnx;
    private AuthenticationServiceInterface _authService;
    private SecurityContext _remoteSecurityCtx;
    private boolean _isDestroyingRemoteSecurityCtx;
    private SessionContextInterface _localSessionCtx;
    private Object _localSessionCtxLock;
    
    /**
     * Logger instance.
     */
    private static final Logger LOG = Logger.getLogger(SecurityContextHelper.class);

    private static ResourceBundle rb = RB.getResources();

    
    public SecurityContextHelper(Properties configProps, PlatformServices platformServices) throws WSException {
        this(configProps, platformServices, true, null, null, null);
    }
    
    public SecurityContextHelper(Properties configProps, 
                                 PlatformServices platformServices, 
                                 boolean isAllowingAnonymousAccess) throws WSException {
        this(configProps, platformServices, isAllowingAnonymousAccess, null, null, null);
    }
    
    public SecurityContextHelper(Properties configProps, 
                                 PlatformServices platformServices, 
                                 boolean isAllowingAnonymousAccess,
                                 String username,
                                 String password,
                                 String domain) throws WSException {
        _authService = platformServices.getAuthenticationService();
        
        // Register the client application name
        ClientApplicationNameHolder.setName("BI Web Services for Java 9.3");

        // Sources are tried in a fixed order: a context already on the thread, the container
        // subject, explicit credentials, then the anonymous context. The first one found wins.
        _remoteSecurityCtx = SecurityContextHolder.getSecurityContext();
        // A context found on the thread belongs to someone else, so it is neither logged off nor
        // cleared in destroy().
        if (_remoteSecurityCtx != null) {
            // We already have a security context set in the thread so we will use that
            if (LOG.isDebugEnabled()) {
                LOG.debug("Using security context found on threadlocal.");
            }
        }
        else if (platformServices.getSubjectProvider().getSubject() != null && 
                platformServices.getSubjectProvider().getSubject().getPrincipals().size() > 0) {
            // Log on with the container authenticated subject; the resulting
            // security context is ours to destroy when done.
            if (LOG.isDebugEnabled()) {
                StringBuffer principals = new StringBuffer();
                for (Principal principal : 
                    platformServices.getSubjectProvider().getSubject().getPrincipals()) {
                    if (principals.length() > 0) {
                        principals.append(", ");
                    }
                    principals.append(principal.getName());
                }
                LOG.debug(MessageFormat.format("Using container authenticated Subject.  Associated principal(s): [{0}]", 
                                               principals.toString()));
            }
            try {
                _remoteSecurityCtx = _authService.logon(new SubjectMatter(platformServices.getSubjectProvider()
                                                                                           .getSubject()));
                _isDestroyingRemoteSecurityCtx = true;
            } catch (AuthenticationException e) {
                WSException wse = new WSException(e);
                wse.setErrorCode(Constants.FAULT_ERROR_CODE_CLIENT_AUTHENTICATION);
                wse.setClientFault(true);
                throw wse;
            }
        }
        else if (username != null && username.length() > 0 &&
                 password != null && password.length() > 0) {
            // Our caller has passed in an explicit username and password programmatically 
            // to be used to generate a security context; so we will wrap that security 
            // context as our own and we are therefore responsible to destroy it when done.
            try {
                // A null domain uses the two-argument logon; an empty domain is still passed
                // through.
                if (domain == null) {
                    _remoteSecurityCtx = _authService.logon(username, password);
                }
                else {
                    _remoteSecurityCtx = _authService.logon(username, password, domain);
                }
                _isDestroyingRemoteSecurityCtx = true;
            } catch (AuthenticationException e) {
                WSException wse = new WSException(e);
                wse.setErrorCode(Constants.FAULT_ERROR_CODE_CLIENT_AUTHENTICATION);
                wse.setClientFault(true);
                throw wse;
            }
        }
        else if (isAllowingAnonymousAccess) {
            // Try to use the anonymous user context; there is none when it could not be set up
            AnonymousContext anonymousContext = platformServices.getAnonymousContext();
            _remoteSecurityCtx = (anonymousContext != null) ? anonymousContext.getRemoteSecurityContext() : null;
            if (_remoteSecurityCtx != null) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Using anonymous user context.");
                }
            }
            // Set even when the anonymous context is null, but the check below then throws before
            // the flag is used.
            _isUsingAnonCnx = true;
        }

        // Every failed path ends here as a client fault with code 1000.
        if (_remoteSecurityCtx == null) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("No security context is available.");
            }
            WSException wse = new WSException(rb.getString("SecurityContextHelper.no.securitycontext.ex.txt"));
            wse.setErrorCode(Constants.FAULT_ERROR_CODE_CLIENT_AUTHENTICATION);
            wse.setClientFault(true);
            throw wse;
        }

        // Set up local session context...anonymous or not.
        if (_isUsingAnonCnx) {
            // The shared anonymous session is neither locked nor given a data provider here; those
            // belong to its owner.
            _localSessionCtx = 
                platformServices.getAnonymousContext().getLocalSessionContext();
        } else {
            try {
                SecurityContext localSecurityCtx =
                    platformServices.getContextConverter().convert(_remoteSecurityCtx);
                _localSessionCtx =
                    platformServices.getSessionService().getSessionContext(localSecurityCtx.getKey());
                // The lock is held until destroy(), which unlocks it with the returned token.
                _localSessionCtxLock = _localSessionCtx.lock("BI Web Services for Java 9.3");
                // The DynamicPromptsSupport setting controls whether we configure
                // dynamic prompt support for this session.
                boolean bDPSupport = true;
                if (configProps.containsKey("DynamicPromptsSupport")) {
                    String strDPSupport = configProps.getProperty("DynamicPromptsSupport");
                    if (!Boolean.parseBoolean(strDPSupport)) {
                        bDPSupport = false;
                    }
                }             
                if (bDPSupport) {
                    DataProviderInterface dp = new DataProvider(_localSessionCtx.getUserContext());
                    // This attribute key is the one destroy() reads back to close the provider.
                    _localSessionCtx.setAttribute("com.ralnoro.prompts.dataProviderKey", dp);
                }
            }
            catch (RemoteException e) {
                // A failure releases what was taken so far (the logon, the lock) before it leaves.
                destroy();
                throw new WSException(e);
            }
            catch (RuntimeException e) {
                destroy();
                throw e;
            }
        }

        // Store security context in ThreadLocal
        SecurityContextHolder.setSecurityContext(_remoteSecurityCtx);
    }
    
    public void destroy() {
        
        // Closes the data provider and unlocks only a session this helper locked; anonymous
        // sessions are left as they are.
        if (_localSessionCtx != null && !_isUsingAnonCnx) {
            try {
                DataProvider dp = (DataProvider) _localSessionCtx.getAttribute("com.ralnoro.prompts.dataProviderKey");
                if (dp != null) {
                    dp.close();
                }
            } catch (RemoteException e) {
                // ignore
            } catch (ServerConnectionException e) {
                // Ignore
            }
            // Unlocked even when closing the data provider failed; no token means the constructor
            // failed before it took the lock.
            try {
                if (_localSessionCtxLock != null) {
                    _localSessionCtx.unlock(_localSessionCtxLock);
                }
            } catch (RemoteException e) {
                // ignore
            }
        }
        // Logs off only a context this helper created by logging on; others are only cleared from
        // the thread.
        if (_isDestroyingRemoteSecurityCtx) {
            // We created the remote security context, so we log it off
            // and clear it from the thread.
            if (_remoteSecurityCtx != null) {
                _authService.logoff(_remoteSecurityCtx);
            }
            SecurityContextHolder.clear();
        }
        else if (_isUsingAnonCnx) {
            // The anonymous context was stored on this thread; clear it.
            SecurityContextHolder.clear();
        }
    }

    public SecurityContext getRemoteSecurityContext() {
        return _remoteSecurityCtx;
    }

    public SessionContextInterface getLocalSessionContext() {
        return _localSessionCtx;
    }
}
