/*
 * Handles RemoveWebService: takes the service name from the payload and validates it. If the
 * registry holds a service of that name, it unregisters it and drops the matching WSDL cache
 * entry. A name with no registered service still gets the normal empty response, so repeating a
 * removal does not fail. Failures are wrapped as WSExceptions with a fault string naming the
 * service, and the SecurityContextHelper is destroyed on every exit from the try.
 */
package com.ralnoro.web.services.spring.endpoint.maker;

import com.ralnoro.svcs.commons.webservice.impl.endpoint.AbstractAxiomEndpoint;
import com.ralnoro.svcs.registry.client.RegisteredService;
import com.ralnoro.svcs.registry.client.ServiceRegistrationInterface;
import com.ralnoro.svcs.registry.client.SoapRegistryInterface;
import com.ralnoro.web.services.PlatformServices;
import com.ralnoro.web.services.SecurityContextHelper;
import com.ralnoro.web.services.Util;
import com.ralnoro.web.services.WSException;
import com.ralnoro.web.services.dao.ConfigDAO;
import com.ralnoro.web.services.maker.Helper;
import com.ralnoro.web.services.maker.MakerConstants;
import com.ralnoro.web.services.spring.RequestInformation;
import com.ralnoro.web.services.spring.WsdlCache;

import java.text.MessageFormat;
import java.util.Iterator;
import java.util.Properties;
import java.util.ResourceBundle;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.log4j.Logger;
import org.springframework.util.StringUtils;

/**
 * An Axiom endpoint to implement the RemoveWebService operation.
 * 
 */
public class RemoveWebServiceAxiomEndpoint extends AbstractAxiomEndpoint
{
   private SoapRegistryInterface _soapRegistry;
   private ServiceRegistrationInterface _serviceRegistration;
   private PlatformServices _platformServices;
   private ConfigDAO _configDAO;
   /**
    * Cache keyed by RequestInformation; entries are matched by their service name when a service
    * is removed.
    */
   private WsdlCache _wsdlCache;
   private static final Logger LOG = Logger.getLogger(RemoveWebServiceAxiomEndpoint.class);
   private static final ResourceBundle rb = RB.getResources();
   
   public PlatformServices getPlatformServices() { return _platformServices; }
   public void setPlatformServices(PlatformServices platformServices) { _platformServices = platformServices; }
   
   public void setSoapRegistry(SoapRegistryInterface soapRegistry)
   {
      _soapRegistry = soapRegistry;
   }

   public void setServiceRegistration(ServiceRegistrationInterface serviceRegistration)
   {
      _serviceRegistration = serviceRegistration;
   }

   public void setConfigDAO(ConfigDAO configDAO)
   {
     _configDAO = configDAO;
   }
   
   public void setWsdlCache(WsdlCache wsdlCache)
   {
      _wsdlCache = wsdlCache;
   }


   @Override
   public OMElement invokeInternal(OMElement payloadElement) throws Exception
   {
      if (LOG.isDebugEnabled())
      {
         LOG.debug("RemoveWebService enter.");
      }
      
      // Get the config properties
      Properties configProps = _configDAO.getMetadataConfig();

      // configProps is read before the try, so a failure there is thrown unwrapped and no helper
      // exists to destroy.
      OMElement responseElement = null;
      String serviceName = null;
      SecurityContextHelper securityContextHelper = null;
      try
      {
         securityContextHelper = new SecurityContextHelper(configProps, _platformServices, false);
         
         // Validate the supplied name
         OMElement serviceNameElement = payloadElement.getFirstChildWithName(MakerConstants.SERVICENAME_TAG);
         // A missing name element leaves serviceName null, and validateServiceName decides what
         // that means.
         if (serviceNameElement != null)
         {
            serviceName = serviceNameElement.getText();
         }
         // If validation throws, serviceName still holds the raw request text, which the fault
         // string then shows.
         serviceName = Helper.validateServiceName(serviceName);
         
         // Unregister the service with the specified name, if it exists
         RegisteredService rs = _soapRegistry.getSoapService(securityContextHelper.getRemoteSecurityContext(), serviceName);
         // The lookup returns the registered entry itself, which unregister takes rather than just
         // the name.
         if (rs != null)
         {
            _serviceRegistration.unregister(securityContextHelper.getRemoteSecurityContext(), rs, "BI Web Services for Java 9.3");
            
            // Ensure we also delete the WSDL for the service from the cache so it doesn't continue to be served
            Iterator<RequestInformation> keyIter = _wsdlCache.keySet().iterator();
            while (keyIter.hasNext())
            {
               RequestInformation info = keyIter.next();
               // Only the first entry whose service name matches is removed; the loop breaks right
               // after the remove, so the iterator is not advanced over the changed key set.
               if (serviceName.equals(info.getServiceName()))
               {
                  // A cache entry exists for this service, so remove it
                  _wsdlCache.remove(info);
                  break;
               }
            }
         }
         
         OMFactory omFactory = payloadElement.getOMFactory();
         
         // Create the SOAP response element, adding the required namespace
         responseElement = omFactory.createOMElement(MakerConstants.REMOVEWEBSERVICERESPONSE_TAG);
         // The response element has no children; its presence alone signals success.
         responseElement.declareNamespace("http://support.ralnoro.com/xml/namespace/biwebservices/webservicemaker-9.2", "n");
      }
      catch (Throwable t)
      {
         // Use the exception message, or its string form if the message is empty
         String exMsg = (StringUtils.hasLength(t.getMessage()) ? t.getMessage() : t.toString());

         // Same message fallback as the other endpoints: the exception's string form stands in for
         // an empty message.
         if (t instanceof WSException)
         {
            // An existing WSException keeps its error code and client flag; only the fault string
            // is set.
            WSException e = (WSException)t;
            String faultString = MessageFormat.format(rb.getString("RemoveWebServiceEndpoint.faultstring.ex.txt"),
                  Util.getErrorCodeString(e), serviceName, exMsg);
            e.setFaultString(faultString);
            throw e;
         }
         else
         {
            // Ensure it is a WSException we throw back
            WSException e = new WSException(rb.getString("RemoveWebServiceEndpoint.unchecked.ex.txt"), t);
            // The new WSException holds the original throwable as its cause.
            String faultString = MessageFormat.format(rb.getString("RemoveWebServiceEndpoint.faultstring.ex.txt"),
                  Util.getErrorCodeString(e), serviceName, exMsg);
            e.setFaultString(faultString);
            throw e;
         }
      }
      finally
      {
         if (securityContextHelper != null)
         {
            securityContextHelper.destroy();
         }
      }
      
      if (LOG.isDebugEnabled())
      {
         LOG.debug("RemoveWebService exit.");
      }
      return responseElement;
   }
}
