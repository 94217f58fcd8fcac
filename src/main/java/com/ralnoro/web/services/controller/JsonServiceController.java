package com.ralnoro.web.services.controller;

import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.svcs.registry.client.RegisteredService;
import com.ralnoro.svcs.registry.client.ServiceRegistryInterface;
import com.ralnoro.web.services.PlatformServices;
import com.ralnoro.web.services.SecurityContextHelper;
import com.ralnoro.web.services.Util;
import com.ralnoro.web.services.WSException;
import com.ralnoro.web.services.dao.ConfigDAO;
import com.ralnoro.web.services.maker.ExecuteSPInterface;
import com.ralnoro.web.services.maker.Helper;
import com.ralnoro.web.services.maker.ParameterMetadata;
import com.ralnoro.web.services.maker.ParameterValue;
import com.ralnoro.web.services.maker.SPMetadata;
import com.ralnoro.web.services.maker.SimpleStoredProcessInput;
import com.ralnoro.web.services.maker.SimpleStoredProcessResults;
import com.ralnoro.web.services.spring.RequestInformation;
import com.ralnoro.web.services.spring.Utilities;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.util.Assert;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * This controller provides REST based services used for accessing
 * the generated Stored Process SOAP services in a REST format.
 */
@Controller
@RequestMapping("/json")
public class JsonServiceController {
	
	protected ExecuteSPInterface executor;
	protected ConfigDAO biwsConfig;
	protected ServiceRegistryInterface serviceRegistry;
	protected PlatformServices platformServices;

	/**
	 * Method executes a Stored Process REST service based on a GET request.
	 * @param request the HTTP request whose path names the stored process
	 * @return the results of the stored process
	 */
	@RequestMapping(value = "/storedProcesses/**", method = RequestMethod.GET)
	public @ResponseBody SimpleStoredProcessResults executeStp( HttpServletRequest request) throws WSException {
		// Everything after "/storedProcesses/" in the path names the stored process.
		RequestInformation info = Utilities.getRequestInformation(request, "/storedProcesses/");
		
		Properties config = biwsConfig.getMetadataConfig();
		
		// Anonymous execution is allowed by default. Only a present AnonymousExecution property
		// that does not parse as true (case-insensitive) turns it off, e.g. "no" or "" disable it.
		boolean isAllowingAnonCnx = true;
		if (config.containsKey("AnonymousExecution")) {
			String strAnonExecution = config.getProperty("AnonymousExecution");
			if (!Boolean.parseBoolean(strAnonExecution)) {
				isAllowingAnonCnx = false;
			}
		}
		
		// The helper owns the session used below; it is destroyed however the call ends.
		SecurityContextHelper securityContextHelper = new SecurityContextHelper(config, platformServices,isAllowingAnonCnx);
		try {
			SessionContextInterface localSessionContext = securityContextHelper.getLocalSessionContext();
		
			Set<String> storedProcesses = info.getStoredProcesses();
			// Make sure there's only 1
			Assert.isTrue(storedProcesses.size()==1, "Expected 1 Stored Process");
			// Safe to take the single element only because the assertion above guarantees the size is
			// 1. An assertion failure throws IllegalArgumentException.
			String storedProcessPath = storedProcesses.iterator().next();
			SPMetadata spMetadata = Helper.getMetadataForStp(localSessionContext, storedProcessPath);
		
			// A GET carries no form body, so the stored process runs with an empty input.
			SimpleStoredProcessInput spInput = new SimpleStoredProcessInput();

			return executor.execute(storedProcessPath, "http://www.vendor.example/xml/namespace/biwebservices", spMetadata, spInput, securityContextHelper, config);
		}
		finally {
			securityContextHelper.destroy();
		}
	}
	
	/**
	 * Method executes a Stored Process REST service based on a POST request.
	 * @param request the HTTP request whose path names the stored process
	 * @param input the map containing the form variables from the POST
	 * @return the results of the stored process
	 */
	@RequestMapping(value = "/storedProcesses/**", method = RequestMethod.POST)
	public @ResponseBody SimpleStoredProcessResults executeStpWithMap(HttpServletRequest request, @RequestBody MultiValueMap<String, String> input) throws WSException {
		// The stored process path comes from the request URL after "/storedProcesses/".
		RequestInformation info = Utilities.getRequestInformation(request, "/storedProcesses/");

		Properties config = biwsConfig.getMetadataConfig();
		
		// Anonymous execution stays on unless AnonymousExecution is present and not "true".
		boolean isAllowingAnonCnx = true;
		if (config.containsKey("AnonymousExecution")) {
			String strAnonExecution = config.getProperty("AnonymousExecution");
			if (!Boolean.parseBoolean(strAnonExecution)) {
				isAllowingAnonCnx = false;
			}
		}
		
		SecurityContextHelper securityContextHelper = new SecurityContextHelper(config, platformServices,isAllowingAnonCnx);
		try {
			SessionContextInterface localSessionContext = securityContextHelper.getLocalSessionContext();
		
			Set<String> storedProcesses = info.getStoredProcesses();
			// Make sure there's only 1
			Assert.isTrue(storedProcesses.size()==1, "Expected 1 Stored Process");
			String storedProcessPath = storedProcesses.iterator().next();
			SPMetadata spMetadata = Helper.getMetadataForStp(localSessionContext, storedProcessPath);
		
			SimpleStoredProcessInput spInput = new SimpleStoredProcessInput();

			// Only the first submitted value per field is used; e.g. a=1&a=2 passes 1. Fields with no
			// values are omitted.
			Map<String, ParameterValue> inParms = new HashMap<String, ParameterValue> ( input.size() );
			for( Map.Entry<String, List<String> > entry : input.entrySet()) {
				List<String> submittedValues = entry.getValue();
				if (submittedValues.size()>0) {
					String stringValue = submittedValues.get(0);
					// Each field name must match a parameter in the metadata. An unknown name yields
					// whatever getParameter returns, and a null there fails in getParameterValue.
					ParameterMetadata parameter = spMetadata.getParameter(entry.getKey());
					ParameterValue val = getParameterValue(parameter, stringValue);
					inParms.put( entry.getKey(), val );
				}
			}
			spInput.setInputParameters(inParms);

			return executor.execute(storedProcessPath, "http://www.vendor.example/xml/namespace/biwebservices", spMetadata, spInput, securityContextHelper, config);
		}
		finally {
			securityContextHelper.destroy();
		}
	}

	/**
	 * Converts a submitted string by the parameter's internal type code. Malformed numbers throw
	 * NumberFormatException. Boolean.parseBoolean never throws: any text other than "true" becomes
	 * false.
	 */
	private ParameterValue getParameterValue(ParameterMetadata parameter, String stringValue) {
		ParameterValue val = new ParameterValue();
		switch (parameter.getInternalType()) {
		// int
		case 2:
			val.setValue(Integer.parseInt(stringValue));
			break;
		// double
		case 4:
			val.setValue(Double.parseDouble(stringValue));
			break;
		// timestamp
		case 6:
			val.setValue(Util.parseTimestamp(stringValue));
			break;
		// bool
		case 12:
			val.setValue(Boolean.parseBoolean(stringValue));
			break;

		// everything else is a string
		default:
			val.setValue(stringValue);
			break;
		}
		return val;
	}
	
	/**
	 * Method executes a Generated Stored Process REST service based on a POST request.
	 * @param service the name of the generated service
	 * @param part the part name 
	 * @param input the map containing the form variables from the POST
	 * @return the results of the stored process
	 */
	@RequestMapping(value = "/{generatedService}/{part}", method = RequestMethod.POST)
	public @ResponseBody SimpleStoredProcessResults executeGenServiceWithMap(@PathVariable ( "generatedService" ) String service, @PathVariable("part") String part, @RequestBody MultiValueMap<String, String> input) throws WSException {
		// Configuration is looked up per generated service name, not the global metadata config.
		Properties config = biwsConfig.getMetadataConfig( service );
		
		// Same default as the stored process endpoints: anonymous unless AnonymousExecution is set
		// to something other than true.
		boolean isAllowingAnonCnx = true;
		if (config.containsKey("AnonymousExecution")) {
			String strAnonExecution = config.getProperty("AnonymousExecution");
			if (!Boolean.parseBoolean(strAnonExecution)) {
				isAllowingAnonCnx = false;
			}
		}
		
		SecurityContextHelper securityContextHelper = new SecurityContextHelper(config, platformServices,isAllowingAnonCnx);
		try {
			SessionContextInterface localSessionContext = securityContextHelper.getLocalSessionContext();
		
			// Get the STP Identifier from the service registry
			RegisteredService rs = this.serviceRegistry.getService(securityContextHelper.getRemoteSecurityContext(), service);
		
			// The registry entry and part name together select the stored process metadata.
			SPMetadata spMetadata = Helper.getMetadataForStp(platformServices.getInformationService(), localSessionContext, rs, part);
		
			SimpleStoredProcessInput spInput = new SimpleStoredProcessInput();

			// First value of each non-empty field, typed by the part's parameter metadata.
			Map<String, ParameterValue> inParms = new HashMap<String, ParameterValue> ( input.size() );
			for( Map.Entry<String, List<String> > entry : input.entrySet()) {
				List<String> submittedValues = entry.getValue();
				if (submittedValues.size()>0) {
					String stringValue = submittedValues.get(0);
					ParameterMetadata parameter = spMetadata.getParameter(entry.getKey());
					ParameterValue val = getParameterValue(parameter, stringValue);
					inParms.put( entry.getKey(), val );
				}
			}
			spInput.setInputParameters(inParms);

			// The service name, not a stored process path, is passed as the first argument here.
			return executor.execute(service, "http://www.vendor.example/xml/namespace/biwebservices",spMetadata,spInput, securityContextHelper, config);
		}
		finally {
			securityContextHelper.destroy();
		}
	}

	/**
	 * Method executes a Generated Stored Process REST service based on a GET request.
	 * @param service the name of the generated service
	 * @param part the part name 
	 * @return the results of the stored process
	 */
	@RequestMapping(value = "/{generatedService}/{part}", method = RequestMethod.GET)
	public @ResponseBody SimpleStoredProcessResults executeGenService( @PathVariable ( "generatedService" ) String service, @PathVariable("part") String part) throws WSException {
		// Per-service configuration; anonymous execution defaults to allowed.
		Properties config = biwsConfig.getMetadataConfig( service );

		boolean isAllowingAnonCnx = true;
		if (config.containsKey("AnonymousExecution")) {
			String strAnonExecution = config.getProperty("AnonymousExecution");
			if (!Boolean.parseBoolean(strAnonExecution)) {
				isAllowingAnonCnx = false;
			}
		}
		
		SecurityContextHelper securityContextHelper = new SecurityContextHelper(config, platformServices,isAllowingAnonCnx);
		try {
			SessionContextInterface localSessionContext = securityContextHelper.getLocalSessionContext();
		
			// Get the STP Identifier from the service registry
			RegisteredService rs = this.serviceRegistry.getService(securityContextHelper.getRemoteSecurityContext(), service);
		
			SPMetadata spMetadata = Helper.getMetadataForStp(platformServices.getInformationService(), localSessionContext, rs, part);
		
			// A GET has no body, so no input parameters are set.
			SimpleStoredProcessInput spInput = new SimpleStoredProcessInput();
		
			return executor.execute(service, "http://www.vendor.example/xml/namespace/biwebservices",spMetadata,spInput, securityContextHelper, config);
		}
		finally {
			securityContextHelper.destroy();
		}
	}

	public ExecuteSPInterface getExecutor() {
		return executor;
	}

	/**
	 * Spring injects all four collaborators through these setters. A handler called before wiring
	 * fails with a NullPointerException.
	 */
	@Autowired
	public void setExecutor(ExecuteSPInterface executor) {
		this.executor = executor;
	}

	public ConfigDAO getBiwsConfig() {
		return biwsConfig;
	}

	@Autowired
	public void setBiwsConfig(ConfigDAO biwsConfig) {
		this.biwsConfig = biwsConfig;
	}

	public ServiceRegistryInterface getServiceRegistry() {
		return serviceRegistry;
	}

	@Autowired
	public void setServiceRegistry(ServiceRegistryInterface serviceRegistry) {
		this.serviceRegistry = serviceRegistry;
	}

	public PlatformServices getPlatformServices() {
		return platformServices;
	}

	@Autowired
	public void setPlatformServices(PlatformServices platformServices) {
		this.platformServices = platformServices;
	}
}
