package com.ralnoro.web.services.dao;

import com.ralnoro.framework.annotation.ReadOperation;
import com.ralnoro.framework.annotation.WriteOperation;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.svcs.authentication.client.SecurityContext;
import com.ralnoro.svcs.config.client.Application;
import com.ralnoro.svcs.config.client.ConfigurationServiceInterface;
import com.ralnoro.svcs.registry.client.RegisteredService;
import com.ralnoro.svcs.registry.client.ServiceRegistryInterface;
import com.ralnoro.svcs.registry.client.SoapRegistryInterface;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * This class retrieves the configuration options for the application.
 */
public class ConfigDAO{

  /**
   * Set through setConfigService; init and reload assume this and the other collaborators below
   * are set first.
   */
  private ConfigurationServiceInterface _configService;
  private ServiceRegistryInterface _serviceRegistry;
  private SoapRegistryInterface _soapRegistry;
  private UserContextInterface _user;

  //caches previous lookups so they are not repeated on every request
  private Properties _cachedGlobalConfigProps = new Properties();
  /**
   * Keyed by service name. A lookup that finds no service stores an empty Properties, so misses
   * are cached too and only a reload or init clears them.
   */
  private Map<String,Properties> _cachedServicesConfigProps = new HashMap<>();

  /**
   * The key is set in init from the user's session; if the session is absent or the lookup throws,
   * calls go out with the default context.
   */
  private SecurityContext _securityCtx = new SecurityContext();
  
  /**
   * Sets the configuration services implementation
   */
  public void setConfigService(ConfigurationServiceInterface configService) {
    _configService = configService;
  }

  public void setServiceRegistry(ServiceRegistryInterface serviceRegistry){
    _serviceRegistry=serviceRegistry;
  }

  public void setSoapRegistry(SoapRegistryInterface soapRegistry){
    _soapRegistry=soapRegistry;
  }

  public void setSecureUser(UserContextInterface u) {
    _user = u;
  }

  /**
   * Sets up the security context from the user's session and fills the cache.
   */
  public void init() {
    // A RemoteException here is ignored, so the cache is still populated under whatever key the
    // security context already holds.
    try {
      SessionContextInterface sessionCtx = _user.getSessionContext();
      if (sessionCtx != null) {
        _securityCtx.setKey(sessionCtx.getEntityKey());
      }
    }
    catch (RemoteException e) {
    }
    
    // Must come after the key is set, because populateCache queries the SOAP registry with this
    // security context.
    populateCache();
  }
  
  /**
   * Reloads the configuration service and service registry, then refreshes
   * the cache of configuration options.
   */
  public void reload() {
    // The services reload before the cache is rebuilt, so the rebuilt cache reflects their new
    // state.
    _configService.reload();
    _serviceRegistry.reload();
    populateCache();
  }

  /**
   * Returns a properties object representing the application's WebServiceMaker metadata.
   */
  @ReadOperation
  public Properties getMetadataConfig(){
    // A copy is returned so callers cannot change the shared cache.
    Properties configProps = new Properties();

    configProps.putAll(_cachedGlobalConfigProps);

    return configProps;
  }

  @WriteOperation
  public Properties getMetadataConfig(String serviceName){
    Properties configProps = new Properties();

    // Global settings go in first so that service-specific properties put in afterwards override
    // keys of the same name.
    configProps.putAll(_cachedGlobalConfigProps);

    Properties serviceProps  = _cachedServicesConfigProps.get(serviceName);
    if (null == serviceProps){
      // A miss in the cache triggers a registry lookup whose result, even an empty one, is stored
      // for later calls.
      RegisteredService service = _soapRegistry.getSoapService(_securityCtx, serviceName);
      if (null != service){
        serviceProps = service.getProperties();
      }
      else{
        serviceProps = new Properties();
      }
      _cachedServicesConfigProps.put(serviceName, serviceProps);
    }

    configProps.putAll(serviceProps);


    return configProps;
  }

  /**
   * Sets the cache with respect to the configuration preferences.
   * This depends on what is returned by the underlying configuration
   * services implementation. 
   */
  @WriteOperation
  private void populateCache() {
    // Both caches are cleared first so entries from a previous load never survive a reload.
    _cachedGlobalConfigProps.clear();
    _cachedServicesConfigProps.clear();

    Application app = _configService.getApplication("BI Web Services for Java 9.3");
    if (app != null) {
      Properties metaProps = app.getSettings();
      _cachedGlobalConfigProps.putAll(metaProps);
    }
    
    // Registry properties are added after the application settings, so on a shared key the
    // registry value wins.
    RegisteredService service = _soapRegistry.getSoapService(_securityCtx, "WebServiceMaker");
    if (null != service){
      _cachedGlobalConfigProps.putAll(service.getProperties());
    }

    service = _soapRegistry.getSoapService(_securityCtx, "XMLA");
    if (null != service){
      // XMLA is preloaded into the per-service cache, unlike other services, which are fetched
      // lazily.
      _cachedServicesConfigProps.put("XMLA", service.getProperties());
    }

  }
}
