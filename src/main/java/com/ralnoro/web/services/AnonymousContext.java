package com.ralnoro.web.services;

import com.ralnoro.prompts.DataProviderInterface;
import com.ralnoro.prompts.valueprovider.dynamic.DataProvider;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.session.LockingException;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.session.SessionServiceInterface;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.storage.exception.ServerConnectionException;
import com.ralnoro.svcs.authentication.client.AuthenticationException;
import com.ralnoro.svcs.authentication.client.AuthenticationServiceInterface;
import com.ralnoro.svcs.authentication.client.SecurityContext;
import com.ralnoro.svcs.authentication.helper.RemoteToLocalContextConverterInterface;

import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * This class encapsulates anonymous execution for the service.
 * It creates and performs lifetime management of the remote SAS 
 * security context and local (within the app server) SAS session context.
 */
public class AnonymousContext {
	/**
	 * Stays null when no anonymous user id is configured or after destroy(); callers of the
	 * getters must handle null.
	 */
	private SecurityContext _anonymousRemoteSecurityCtx;
	private SessionContextInterface _anonymousLocalSessionCtx;
	
	/**
	 * Token returned by lock(); destroy() must pass the same object to unlock() before destroying
	 * the session.
	 */
	private Object _anonymousLocalSessionCtxLock;

	//Logger
	private static final Logger LOG = Logger.getLogger(AnonymousContext.class);

	/**
	 * Constructor for AnonymousContext class.
	 * 
	 * Creates the anonymous context by authenticating as the user id provided 
	 * as part of the environment properties.
	 * 
	 * @param authService - Authentication service
	 * @param contextConverter - Remote to local context converter
	 * @param sessionService  - Session service
	 * @param environmentProperties - Environment properties
	 * @param enableDynamicPrompts - Whether to attach a data provider for dynamic prompts
	 * @throws WSException  Thrown if the anonymous user can not be authenticated
	 * @throws RemoteException  Thrown if there is an issue with the session or user context
	 */
	public AnonymousContext(AuthenticationServiceInterface authService, 
			RemoteToLocalContextConverterInterface contextConverter,
			SessionServiceInterface sessionService,
			Properties environmentProperties,
			boolean enableDynamicPrompts) throws WSException, RemoteException {
		
			// Missing properties default to an empty string, so an absent user id skips anonymous
			// setup without any error.
			String anon_userid = environmentProperties.getProperty(Constants.PROPERTY_NAME_HOST_ANONYMOUS_USER, "");
			String anon_password = environmentProperties.getProperty(Constants.PROPERTY_NAME_HOST_ANONYMOUS_PASSWORD, "");

			if (anon_userid != null && anon_userid.length() > 0) {
				
				if (LOG.isDebugEnabled()) {
					LOG.debug(MessageFormat.format("Performing SAS authentication with anonymous user ''{0}''.", anon_userid));
				}
	
				try {
					// An authentication failure is rethrown as a client fault with the
					// authentication error code, so no contexts are left half built.
					_anonymousRemoteSecurityCtx  = authService.logon(anon_userid, anon_password);
				} catch (AuthenticationException e) {
					WSException wse = new WSException(e);	
					wse.setErrorCode(Constants.FAULT_ERROR_CODE_CLIENT_AUTHENTICATION);
					wse.setClientFault(true);
					throw wse;
				}
			
				SecurityContext localSecurityCtx = contextConverter.convert(this._anonymousRemoteSecurityCtx);
				_anonymousLocalSessionCtx = sessionService.getSessionContext(localSecurityCtx.getKey());
				// The lock is taken after the session exists and is held until destroy(); skipping
				// it leaves destroy() unlocking a null token.
				_anonymousLocalSessionCtxLock = _anonymousLocalSessionCtx.lock(Constants.WIP_APPLICATION_NAME);
				
				if (enableDynamicPrompts) {
					DataProviderInterface dp = new DataProvider(this._anonymousLocalSessionCtx.getUserContext());
					// destroy() reads this same key and casts the value to DataProvider, so the
					// key and the type must stay in step.
					_anonymousLocalSessionCtx.setAttribute("com.ralnoro.prompts.dataProviderKey",dp);
				}
			}
	}

	public SecurityContext getRemoteSecurityContext() {
		return _anonymousRemoteSecurityCtx;
	}

	public SessionContextInterface getLocalSessionContext() {
		return _anonymousLocalSessionCtx;
	}
	
	/**
	 * Destroys the session context. 
	 */
	public synchronized void destroy() {
		// Closing the data provider comes before unlock and destroy, while the session attribute
		// is still readable.
		try {
			if (_anonymousLocalSessionCtx != null) {
				DataProvider dp = (DataProvider) _anonymousLocalSessionCtx.getAttribute( "com.ralnoro.prompts.dataProviderKey" );
				if ( dp != null ) {
					dp.close();
				}
				_anonymousLocalSessionCtx.unlock(_anonymousLocalSessionCtxLock);
				_anonymousLocalSessionCtx.destroy();
			}
		  } catch (RemoteException e) {
			  // ignore it - this is destroyed
		  } catch (LockingException e) {
			  // ignore it - this is destroyed
		  } catch (ServerConnectionException e) {
			  // ignore it - this is destroyed
		  } finally {
			  // Fields are cleared even when cleanup throws, so a second destroy() call does
			  // nothing.
			  _anonymousRemoteSecurityCtx = null;
			  _anonymousLocalSessionCtx = null;
			  _anonymousLocalSessionCtxLock = null;
		  }
	}
	
	/**
	 * Refreshes the user context.
	 */
	public void refresh()
	{
		// Does nothing after destroy() or when anonymous setup was skipped.
		if(this._anonymousLocalSessionCtx != null)
		{
			try
			{
				UserContextInterface uc = this._anonymousLocalSessionCtx.getUserContext();
				if(uc != null)
					uc.refreshRepositoryData();
			}
			catch(RemoteException e)
			{
				//ignore
			}
			catch(ServiceException e)
			{
				//ignore	
			}
		}
	}
}
