/*
 * Handles MakeWebService: reads the requested service name, namespace, stored process paths,
 * keywords and a publish flag from the payload, validates the name and namespace, and returns the
 * URL derived from the name. When publishing is on, as it is by default, it first checks the
 * registry for an existing service of that name. It then turns the paths into stored process
 * metadata through Helper and registers a new service carrying the fixed and supplied keywords,
 * the stored processes as dependents and a target namespace property. Failures become WSExceptions
 * with a formatted fault string, and the SecurityContextHelper is destroyed on every exit from the
 * try.
 */
package com.ralnoro.web.services.spring.endpoint.maker;

import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.svcs.commons.webservice.impl.endpoint.AbstractAxiomEndpoint;
import com.ralnoro.svcs.registry.client.RegisteredService;
import com.ralnoro.svcs.registry.client.ServiceRegistrationInterface;
import com.ralnoro.svcs.registry.client.SoapRegistryInterface;
import com.ralnoro.web.services.Constants;
import com.ralnoro.web.services.PlatformServices;
import com.ralnoro.web.services.SecurityContextHelper;
import com.ralnoro.web.services.Util;
import com.ralnoro.web.services.WSException;
import com.ralnoro.web.services.dao.ConfigDAO;
import com.ralnoro.web.services.maker.Helper;
import com.ralnoro.web.services.maker.MakerConstants;
import com.ralnoro.web.services.maker.SPMetadata;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMText;
import org.apache.log4j.Logger;
import org.springframework.util.StringUtils;

/**
 * An Axiom endpoint to implement the MakeWebService operation.
 * 
 */
public class MakeWebServiceAxiomEndpoint extends AbstractAxiomEndpoint
{
   private SoapRegistryInterface _soapRegistry;
   /**
    * Used only to register the new service; the duplicate lookup goes through _soapRegistry.
    */
   private ServiceRegistrationInterface _serviceRegistration;
   private PlatformServices _platformServices;
   private ConfigDAO _configDAO;
   private static final Logger LOG = Logger.getLogger(MakeWebServiceAxiomEndpoint.class);
   private static ResourceBundle rb = RB.getResources();
   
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
   
   @Override
   public OMElement invokeInternal(OMElement payloadElement) throws Exception
   {
      if (LOG.isDebugEnabled())
      {
         LOG.debug("MakeWebService enter.");
      }
      
      // Get the config properties
      Properties configProps = _configDAO.getMetadataConfig();

      // Stays true unless the request carries a non-empty publish flag that does not parse as
      // true.
      boolean publishMetadata = true;
      OMElement responseElement = null;
      // Declared outside the try so the fault string can name the service; it is null if the
      // failure comes before the name element is read.
      String serviceName = null;
      SecurityContextHelper securityContextHelper = null;
      
      try
      {
         securityContextHelper = new SecurityContextHelper(configProps, _platformServices, false);

         // The local session context is what Helper.processMetadata gets to read the stored
         // processes, while the remote context is used for the registry calls.
         SessionContextInterface localSessionContext = securityContextHelper.getLocalSessionContext();
         
         // Empty arrays, not null, so a request without paths or keywords still gives valid arrays
         // to the loops below.
         String []storedProcessPaths = new String[]{ };
         String serviceNamespace = null;
         String []keywords = new String[]{ };

         // Loop through the child elements; gets the stored process paths and service name
         Iterator<?> childIter = payloadElement.getChildElements();
         while (childIter.hasNext())
         {
            // Each recognised element overwrites what an earlier one of the same name set, so with
            // two service name elements the last one wins; unknown elements are ignored.
            OMElement childElement = (OMElement)childIter.next();
            QName childQName = childElement.getQName();
            if (childQName.equals(MakerConstants.STOREDPROCESSPATHS_TAG))
            {
               List<String> pathList = new ArrayList<String>();
               Iterator<?> pathIter = childElement.getChildElements();
               while (pathIter.hasNext())
               {
                  OMElement pathElement = (OMElement)pathIter.next();
                  pathList.add(pathElement.getText());
               }
              // Empty path elements are kept as empty strings, unlike empty keywords below.
              storedProcessPaths = pathList.toArray(new String[0]);
            }
            else if (childQName.equals(MakerConstants.SERVICENAME_TAG))
            {
               serviceName = childElement.getText();
            }
            else if (childQName.equals(MakerConstants.SERVICENAMESPACE_TAG))
            {
               serviceNamespace = childElement.getText();
            }
            else if (childQName.equals(MakerConstants.KEYWORDS_TAG))
            {
               List<String> keywordList = new ArrayList<String>();
               Iterator<?> keywordIter = childElement.getChildElements();
               while (keywordIter.hasNext())
               {
                  OMElement keywordElement = (OMElement)keywordIter.next();
                  // Blank keyword elements are dropped, so a list of one empty element and one
                  // holding "sales" yields the array {"sales"}.
                  if(keywordElement.getText().length() != 0)
                  {
                    keywordList.add(keywordElement.getText());
                  }
               }
               keywords = keywordList.toArray(new String[0]);
            }
            else if(childQName.equals(MakerConstants.PUBLISHMETADATA_TAG))
            {
               if(childElement.getText().length() != 0)
               {
                  String sPublishMetadata = childElement.getText();
                  // Boolean.parseBoolean accepts only "true" in any letter case, so "1" is mapped
                  // to it first; "0", "yes" or "false" all turn publishing off.
                  if(sPublishMetadata.equals("1"))
                  {
                     sPublishMetadata = "true";
                  }
                  publishMetadata = Boolean.parseBoolean(sPublishMetadata);
               }
            }
         }
         
         // Validate service name
         serviceName = Helper.validateServiceName(serviceName);
         // Validation runs even when nothing is published, so an invalid name fails the request in
         // both modes; if validation throws, serviceName still holds the raw request text for the
         // fault string.
         serviceNamespace = Helper.validateServiceNamespace(serviceNamespace);
           
         // Get the URL of the service
         String serviceURL = Helper.getServiceURL(serviceName);
      
         // The URL was built from the validated name before this check and is the only value
         // returned, whether or not the service gets registered.
         if (publishMetadata)
         {
            // Ensure a service with the same name has not been registered already
            RegisteredService rs = _soapRegistry.getSoapService(securityContextHelper.getRemoteSecurityContext(), serviceName);
            // A name already in the registry is a client data fault rather than a replacement of
            // the existing entry.
            if (rs != null)
            {
               WSException e = new WSException(MessageFormat.format(rb.getString("MakeWebServiceEndpoint.service.already.registered.ex.fmt.txt"), serviceName));
               e.setErrorCode(Constants.FAULT_ERROR_CODE_CLIENT_DATA);
               e.setClientFault(true);
               throw e;
            }
   
            // Process the stored processes
            List<SPMetadata> spList =  Helper.processMetadata(localSessionContext, storedProcessPaths);
            // If Helper yields no stored process metadata for the paths, the request is rejected
            // as a client data fault before anything is registered.
            if (spList.isEmpty())
            {
               WSException e = new WSException(rb.getString("MakeWebServiceEndpoint.no.stps.ex.txt"));
               e.setErrorCode(Constants.FAULT_ERROR_CODE_CLIENT_DATA);
               e.setClientFault(true);
               throw e;
            }
            
            // Populate and register the RegisteredService
            rs = new RegisteredService(serviceName, // name
                                       serviceURL, // url
                                       serviceName + " SOAP",  // description
                                       true,  // http
                                       true,  // document
                                       true); // literal
            // Every registered service gets these two keywords, which are what
            // ListWebServicesAxiomEndpoint filters on; supplied keywords are added after them.
            rs.addKeyword("BIWS4J");
            rs.addKeyword("WIP");
            // Now loop through any optional keywords that may have been supplied
            // and add each one.  If there aren't any this method will add nothing.
            for (String keyword : keywords)
            {
               rs.addKeyword(keyword);
            }
            
            // Add the dependent stored processes
            for (SPMetadata spMetadata : spList)
            {
               rs.addDependent(spMetadata.getEntityKey());
            }
           
            // Calculate the namespace if not specified
            String targetNamespace = serviceNamespace;
            // An empty namespace element counts as absent; the base comes from the BaseNamespace
            // config property, or a built-in default, and Helper combines it with the service
            // name.
            if (targetNamespace==null || targetNamespace.length()==0)
            {
               String namespace_base = configProps.getProperty("BaseNamespace", "http://tempuri.org");
               targetNamespace = Helper.getTargetNamespaceFromBase(namespace_base, serviceName);
            }
            // Index on the value we're using for the target namespace
            rs.addProperty("Namespace", targetNamespace);
   
            // Registration is the last step of publishing, so any earlier check that throws leaves
            // the registry unchanged.
            _serviceRegistration.register(securityContextHelper.getRemoteSecurityContext(), rs, "BI Web Services for Java 9.3");
          }   
         // Prepare the successful response
         
         OMFactory omFactory = payloadElement.getOMFactory();
         
         // Create the SOAP response element, adding the required namespace
         responseElement = omFactory.createOMElement(MakerConstants.MAKEWEBSERVICERESPONSE_TAG);
         responseElement.declareNamespace("http://support.ralnoro.com/xml/namespace/biwebservices/webservicemaker-9.2", "n");
         
         // Create the result element that will go in the response
         OMElement resultElement = omFactory.createOMElement(MakerConstants.MAKEWEBSERVICERESULT_TAG);
         responseElement.addChild(resultElement);
         
         // Add the URL of the service to the response
         OMText serviceURLText = omFactory.createOMText(serviceURL);
         // The result element holds the URL as its text content, with no child elements.
         resultElement.addChild(serviceURLText);
      }
      catch (Throwable t)
      {
         // Use the exception message, or its string form if the message is empty
         String exMsg = (StringUtils.hasLength(t.getMessage()) ? t.getMessage() : t.toString());

         // The format gets the error code, the service name and the message; the name may be null
         // if the failure came before it was read.
         if (t instanceof WSException)
         {
            WSException e = (WSException)t;
            String faultString = MessageFormat.format(rb.getString("MakeWebServiceEndpoint.faultstring.ex.txt"),
                  Util.getErrorCodeString(e), serviceName, exMsg);
            e.setFaultString(faultString);
            throw e;
         }
         else
         {
            // Ensure it is a WSException we throw back
            WSException e = new WSException(rb.getString("MakeWebServiceEndpoint.unchecked.ex.txt"), t);
            // The new WSException holds the original throwable as its cause, so that detail is not
            // lost.
            String faultString = MessageFormat.format(rb.getString("MakeWebServiceEndpoint.faultstring.ex.txt"),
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
         LOG.debug("MakeWebService exit.");
      }
      return responseElement;
   }
}
