/*
 * Turns an exception thrown by an endpoint into a SOAP fault on the response. A WSBaseException
 * supplies its own fault string, error code, client or server side and extra exceptions. Anything
 * else becomes a server fault with a general config error code and its own message. The detail
 * holds a fault element with a code attribute and nested exception elements built from cause
 * chains, and it is copied into the SOAP detail through an identity transform.
 */
package com.ralnoro.web.services.spring.endpoint.maker;

import com.ralnoro.web.services.Constants;
import com.ralnoro.web.services.WSBaseException;
import com.ralnoro.web.services.maker.MakerConstants;

import java.util.Locale;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMAttribute;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.log4j.Logger;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;
import org.springframework.ws.context.MessageContext;
import org.springframework.ws.server.endpoint.AbstractEndpointExceptionResolver;
import org.springframework.ws.soap.SoapBody;
import org.springframework.ws.soap.SoapFault;
import org.springframework.ws.soap.SoapFaultDetail;
import org.springframework.ws.soap.SoapMessage;
import org.springframework.xml.transform.StringSource;

public class SoapExceptionResolver extends AbstractEndpointExceptionResolver
{

   private static ResourceBundle rb = RB.getResources();

   private static Locale _locale;
   /**
    * Resolved once, when the class is loaded; a bundle with the root locale has an empty locale
    * string, so English is used instead.
    */
   static
   {
      _locale = rb.getLocale();
      if (_locale.toString().length() == 0)
      {
         _locale = Locale.ENGLISH;
      }
   }

   private static final Logger LOG = Logger.getLogger(SoapExceptionResolver.class);

   protected final boolean resolveExceptionInternal(MessageContext messageContext, Object endpoint, Exception ex)
   {
      // The stack trace goes to standard error only when debug logging is on.
      if(LOG.isDebugEnabled()) { ex.printStackTrace(); }

      // A non-SOAP response makes Assert throw IllegalArgumentException before any fault is
      // written.
      Assert.isInstanceOf(SoapMessage.class, messageContext.getResponse(), "SoapExceptionResolver requires a SoapMessage");
      SoapMessage response = (SoapMessage)messageContext.getResponse();
      SoapBody body = response.getSoapBody();
      String faultString = null;
      // Stays the server general config code unless a WSBaseException supplies its own.
      int errorCode = Constants.FAULT_ERROR_CODE_SERVER_GENERAL_CONFIG;
      boolean isClientFault = false;
      Exception []additionalExceptions = null;

      if (ex instanceof WSBaseException)
      {
         WSBaseException wsexception = (WSBaseException)ex;
         faultString = wsexception.getFaultString();
         errorCode = wsexception.getErrorCode();
         if (wsexception.isClientFault())
         {
            isClientFault = true;
         }
         additionalExceptions = wsexception.getExceptions();
      }
      
      // A prepared fault string uses the resource bundle locale
      Locale locale = _locale;
      // With no prepared fault string, the message is used with a null locale, e.g. a plain
      // IllegalStateException("bad") gives the fault text "bad" as a server fault.
      if (faultString == null)
      {
         // None prepared, so use the exception message without a locale
         faultString = StringUtils.hasLength(ex.getMessage()) ? ex.getMessage() : ex.toString();
         locale = null;
      }

      // Create the fault
      SoapFault fault = null;
      if (isClientFault)
         fault = body.addClientOrSenderFault(faultString, locale);
      else
         fault = body.addServerOrReceiverFault(faultString, locale);

      // Create the fault detail(s)
      SoapFaultDetail detail = fault.addFaultDetail();
      detail.addNamespaceDeclaration("fault", "http://support.ralnoro.com/xml/namespace/biwebservices/webservicemaker-9.2");
      OMFactory omFactory = OMAbstractFactory.getOMFactory();
      OMElement detailElement = omFactory.createOMElement(MakerConstants.FAULT_TAG);
      OMAttribute attr = omFactory.createOMAttribute("code", null, String.valueOf(errorCode));
      detailElement.addAttribute(attr);
      OMElement exceptionElement;
      OMElement parentElement = detailElement;
      // Only the causes of ex are listed, not ex itself; each is nested inside the one before, so
      // ex caused by A caused by B gives fault, then exception(A), then exception(B) inside it.
      Throwable cause = ex.getCause();
      while (cause != null)
      {
         // Passing the parent to createOMElement attaches the new element to it, which is what
         // builds the nesting.
         exceptionElement = omFactory.createOMElement(MakerConstants.EXCEPTION_TAG, parentElement);
         String causeString = StringUtils.hasLength(cause.getMessage()) ? cause.getMessage() : cause.toString();
         
         // Ensure any embedded &#0; strings are removed, as they result in an illegal token error
         causeString = Pattern.compile("&#0;").matcher(causeString).replaceAll("");
         attr = omFactory.createOMAttribute("message", null, causeString);
         exceptionElement.addAttribute(attr);
         parentElement = exceptionElement;
         cause = cause.getCause();
      }
      // Add logged exceptions
      if (additionalExceptions != null)
      {
         // A null array, as for any exception that is not a WSBaseException, adds nothing here.
         for(Exception e : additionalExceptions)
         {
           // Each extra exception starts its own chain under the fault element: its own message,
           // then each cause's nested inside.
           parentElement = detailElement;
           cause = e;
           while (cause != null)
           {
             exceptionElement = omFactory.createOMElement(MakerConstants.EXCEPTION_TAG, parentElement);
             String exString = StringUtils.hasLength(cause.getMessage()) ? cause.getMessage() : cause.toString();
             // Ensure any embedded &#0; strings are removed, as they result in an illegal token error
             exString = Pattern.compile("&#0;").matcher(exString).replaceAll("");
             attr = omFactory.createOMAttribute("message", null, exString);
             exceptionElement.addAttribute(attr);
             parentElement = exceptionElement;
             cause = cause.getCause();
          }
        }
      }
      
      // Add the OMElement to the detail
      try
      {
        // A default Transformer is an identity copy: the detail element is serialised to text and
        // parsed into the detail's Result.
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        Result result = detail.getResult();
        transformer.transform(new StringSource(detailElement.toString()), result);
      }
      catch (TransformerException tex)
      {
      }

      // Returning true marks the exception as handled, including when the detail copy threw a
      // TransformerException that was ignored above.
      return true;
   }

}
