/*
 * Answers the ListWebServices request by reading the service registry and returning the names of
 * services tagged with the keywords BIWS4J and WIP. invokeInternal loads the metadata config and
 * opens a SecurityContextHelper from it. It then builds the response skeleton, queries the
 * registry with the helper's remote security context, and adds one string element per returned
 * service. Any failure inside that sequence is rethrown as a WSException carrying a formatted
 * fault string, and the helper is destroyed on every exit path from the try.
 */
package com.ralnoro.web.services.spring.endpoint.maker;

import com.ralnoro.svcs.commons.webservice.impl.endpoint.AbstractAxiomEndpoint;
import com.ralnoro.svcs.registry.client.KeywordServiceFilter;
import com.ralnoro.svcs.registry.client.RegisteredService;
import com.ralnoro.svcs.registry.client.ServiceFilterInterface;
import com.ralnoro.svcs.registry.client.SoapRegistryInterface;
import com.ralnoro.web.services.PlatformServices;
import com.ralnoro.web.services.SecurityContextHelper;
import com.ralnoro.web.services.Util;
import com.ralnoro.web.services.WSException;
import com.ralnoro.web.services.dao.ConfigDAO;
import com.ralnoro.web.services.maker.MakerConstants;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMText;
import org.apache.log4j.Logger;
import org.springframework.util.StringUtils;

/**
 * An Axiom endpoint to implement the ListWebServices operation.
 * 
 */
public class ListWebServicesAxiomEndpoint extends AbstractAxiomEndpoint
{
   /**
    * Registry client queried for services; it and the other injected collaborators must be set
    * before invokeInternal is called, as none is checked for null.
    */
   private SoapRegistryInterface _soapRegistry;
   private PlatformServices _platformServices;
   private ConfigDAO _configDAO;
   private static final Logger LOG = Logger.getLogger(ListWebServicesAxiomEndpoint.class);
   /**
    * Shared bundle from RB; fault texts are looked up by key at the time of each failure.
    */
   private static final ResourceBundle rb = RB.getResources();
   
   public PlatformServices getPlatformServices() { return _platformServices; }
   public void setPlatformServices(PlatformServices platformServices) { _platformServices = platformServices; }
   
   public void setSoapRegistry(SoapRegistryInterface soapRegistry)
   {
      _soapRegistry = soapRegistry;
   }

   public void setConfigDAO(ConfigDAO configDAO)
   {
     _configDAO = configDAO;
   }
   
   @Override
   public OMElement invokeInternal(OMElement payloadElement) throws Exception
   {
      if (LOG.isDebugEnabled())
      {
         LOG.debug("ListWebServices enter.");
      }
      
      
      // Get the config properties
      Properties configProps = _configDAO.getMetadataConfig();
      
      // configProps is read before the try, so a failure there propagates unwrapped and with no
      // helper to destroy.
      OMElement responseElement = null;
      SecurityContextHelper securityContextHelper = null;
      try
      {
         // The helper is created first inside the try so the finally block can release it; it
         // supplies the remote security context used for the registry query.
         securityContextHelper = new SecurityContextHelper(configProps, _platformServices, false);
         OMFactory omFactory = payloadElement.getOMFactory();
         
         // Create the SOAP response element, adding the required namespace
         responseElement = omFactory.createOMElement(MakerConstants.LISTWEBSERVICESRESPONSE_TAG);
         responseElement.declareNamespace("http://support.ralnoro.com/xml/namespace/biwebservices/webservicemaker-9.2", "n");
         
         // Create the result element that will go in the response
         OMElement resultElement = omFactory.createOMElement(MakerConstants.LISTWEBSERVICESRESULT_TAG);
         responseElement.addChild(resultElement);
         
         // Request only services with the BIWS4J and WIP keywords
         KeywordServiceFilter biws4jFilter = new KeywordServiceFilter();
         biws4jFilter.addKeyword("BIWS4J");
         KeywordServiceFilter wipFilter = new KeywordServiceFilter();
         wipFilter.addKeyword("WIP");
   
         // These two keywords are the ones MakeWebServiceAxiomEndpoint adds to every service it
         // registers, so services made there are found here.
         List<ServiceFilterInterface> filters = new ArrayList<ServiceFilterInterface>(2); 
         filters.add(biws4jFilter);
         filters.add(wipFilter);
         
         // Get the services that meet the filter requirements
         Map<String, RegisteredService> services = _soapRegistry.getSoapServices(securityContextHelper.getRemoteSecurityContext(), filters);
         
         // Add the name of each returned service to the result
         for (RegisteredService rs : services.values())
         {
            // An empty map gives a result element with no children, which is still returned as a
            // normal response; names appear in the map's iteration order.
            OMElement stringElement = omFactory.createOMElement(MakerConstants.STRING_TAG);
            OMText serviceName = omFactory.createOMText(rs.getName());
            stringElement.addChild(serviceName);
            resultElement.addChild(stringElement);
         }
      }
      catch (Throwable t)
      {
         // Use the exception message, or its string form if the message is empty
         String exMsg = (StringUtils.hasLength(t.getMessage()) ? t.getMessage() : t.toString());

         // The toString fallback gives the fault string text even for an exception with no
         // message, e.g. a NullPointerException without one yields its class name.
         if (t instanceof WSException)
         {
            // A WSException keeps its own error code and client flag; only its fault string is
            // replaced.
            WSException e = (WSException)t;
            String faultString = MessageFormat.format(rb.getString("ListWebServicesEndpoint.faultstring.ex.txt"),
                  Util.getErrorCodeString(e), exMsg);
            e.setFaultString(faultString);
            throw e;
         }
         else
         {
            // Ensure it is a WSException we throw back
            WSException e = new WSException(rb.getString("ListWebServicesEndpoint.unchecked.ex.txt"), t);
            // The new WSException holds the original throwable as its cause, so that detail is not
            // lost.
            String faultString = MessageFormat.format(rb.getString("ListWebServicesEndpoint.faultstring.ex.txt"),
                  Util.getErrorCodeString(e), exMsg);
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
         LOG.debug("ListWebServices exit.");
      }
      return responseElement;
   }
}
