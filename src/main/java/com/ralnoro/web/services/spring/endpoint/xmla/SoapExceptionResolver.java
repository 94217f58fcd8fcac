/*
 * Turns exceptions from the endpoints into SOAP faults with an XMLA error detail. It builds a
 * message from the exception and its whole cause chain. A WSBaseException supplies the fault
 * string, error code and client flag; anything else becomes a server fault with the general
 * configuration code. Returning true marks the exception as resolved.
 */
package com.ralnoro.web.services.spring.endpoint.xmla;

import com.ralnoro.web.services.Constants;
import com.ralnoro.web.services.WSBaseException;
import com.ralnoro.web.services.xmla.XMLAConstants;

import java.util.Locale;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;
import org.springframework.ws.context.MessageContext;
import org.springframework.ws.server.endpoint.AbstractEndpointExceptionResolver;
import org.springframework.ws.soap.SoapBody;
import org.springframework.ws.soap.SoapFault;
import org.springframework.ws.soap.SoapFaultDetail;
import org.springframework.ws.soap.SoapFaultDetailElement;
import org.springframework.ws.soap.SoapMessage;

public class SoapExceptionResolver extends AbstractEndpointExceptionResolver {

    private static ResourceBundle rb = RB.getResources();
    /**
     * A bundle loaded for the root locale reports an empty locale, which is replaced by English so
     * the fault string carries a language.
     */
    private static Locale _locale = rb.getLocale();
    static {
    	if (_locale.toString().length() == 0) {
    		_locale = java.util.Locale.ENGLISH; 
    	}
    }
    private static final Logger LOG = Logger.getLogger(SoapExceptionResolver.class);
    
    protected final boolean resolveExceptionInternal(MessageContext messageContext, Object endpoint, Exception ex) {

    	if (LOG.isDebugEnabled()){
    		ex.printStackTrace();
    	}

        Assert.isInstanceOf(SoapMessage.class, messageContext.getResponse(), "SoapExceptionResolver requires a SoapMessage");

        SoapMessage response = (SoapMessage) messageContext.getResponse();
        SoapBody body = response.getSoapBody();
        // A null or empty message falls back to toString(), for example the class name alone.
        String exMsg = StringUtils.hasLength(ex.getMessage()) ? ex.getMessage() : ex.toString();

        if (ex.getCause() != null){
        	exMsg += "  Causes: ";
        	Throwable cause = ex.getCause();
        	// Every cause in the chain is appended with no separator between them. For example, a
        	// message "A" with causes "B" and "C" gives "A  Causes: BC".
        	while (cause != null){
        		String causeString = StringUtils.hasLength(cause.getMessage()) ? cause.getMessage() : cause.toString();
        		// Strip encoded null characters from the cause text
        		Pattern pNull = Pattern.compile("&#0;");
        		Matcher mNull = pNull.matcher(causeString);
        		causeString = mNull.replaceAll("");
        		exMsg += causeString ;
        		cause = cause.getCause();
        	}
        }
        
        String faultString = null;
        // These defaults apply to any exception that is not a WSBaseException.
        int errorCode = Constants.FAULT_ERROR_CODE_SERVER_GENERAL_CONFIG;
		boolean isClientFault = false;
        
        if (ex instanceof WSBaseException){
        	
        	WSBaseException wsexception = (WSBaseException) ex;
        	
        	faultString = wsexception.getFaultString();
        	errorCode = wsexception.getErrorCode();
        	if (wsexception.isClientFault()){
        		isClientFault = true;
        	}
        	
        }
        
        // The resolved locale is used only with a fault string taken from a WSBaseException; the
        // fallback message is sent with a null locale.
        Locale locale = _locale;
        if (faultString == null){
        	faultString = exMsg;
            locale = null;
        }
 
        SoapFault fault = null;
        if (isClientFault){
        	fault = body.addClientOrSenderFault(faultString, locale);
        }
        else{
        	fault = body.addServerOrReceiverFault(faultString, locale);
        }
        SoapFaultDetail detail = fault.addFaultDetail();
        SoapFaultDetailElement detailElement = detail.addFaultDetailElement(XMLAConstants.ERROR_TAG);
        detailElement.addAttribute(XMLAConstants.ERRORCODE_ATTR, String.valueOf(errorCode));
        // The description always holds the full message with its causes, even when the fault
        // string differs from it.
        detailElement.addAttribute(XMLAConstants.DESCRIPTION_ATTR, exMsg);
        detailElement.addAttribute(XMLAConstants.SOURCE_ATTR, "SAS XML for Analysis Provider");
        detailElement.addAttribute(XMLAConstants.HELPFILE_ATTR, "");

        return true;
    }
    
}
