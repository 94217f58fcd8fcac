package com.ralnoro.web.services.maker;

import com.ralnoro.MissingValues;
import com.ralnoro.services.information.InformationServiceInterface;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.storedprocess.metadata.StoredProcess;
import com.ralnoro.svcs.registry.client.RegisteredService;
import com.ralnoro.web.services.Constants;
import com.ralnoro.web.services.WSException;
import com.ralnoro.web.services.spring.endpoint.maker.RB;

import java.net.URI;
import java.net.URISyntaxException;
import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.springframework.ws.transport.WebServiceConnection;
import org.springframework.ws.transport.context.TransportContext;
import org.springframework.ws.transport.context.TransportContextHolder;
import org.springframework.ws.transport.http.HttpServletConnection;

/**
 * Static helpers of the web service maker: stored process metadata lookups, service name and
 * namespace checks, and the URL and namespace of a new service.
 */
public class Helper {
	private static final Logger LOG = Logger.getLogger(Helper.class);

	/**
	 * A service name: a letter or '_' followed by letters, digits, '_', '-' or '.'.
	 */
	private static final Pattern SERVICE_NAME_PATTERN = Pattern.compile("[A-Za-z_][A-Za-z0-9_.\\-]*");

	private Helper() {
	}

	/**
	 * Returns the stored processes the paths name, in path order and without duplicates. A path
	 * of a stored process gives it; a folder path gives the stored processes in the folder; a path
	 * that is neither, and a null or blank path, gives nothing.
	 */
	public static List<SPMetadata> processMetadata(SessionContextInterface sessionContext, String[] paths) throws WSException {
		// Keyed by stored process key, or by path when there is no key. A stored process reached
		// both by its path and through a folder is kept once, at its first place.
		Map<String, SPMetadata> found = new LinkedHashMap<String, SPMetadata>();
		// An empty array returns before the information service is looked up.
		if (paths == null || paths.length == 0) {
			return new ArrayList<SPMetadata>();
		}
		// Looked up once for all the paths.
		InformationServiceInterface informationService = getInformationService(sessionContext);
		for (String path : paths) {
			if (path == null || path.trim().length() == 0) {
				continue;
			}
			path = path.trim();
			// A path is tried as a stored process first and as a folder only when none is found.
			StoredProcess storedProcess = informationService.getStoredProcessByPath(path);
			if (storedProcess != null) {
				add(found, storedProcess);
			}
			else if (informationService.isFolder(path)) {
				List<StoredProcess> inFolder = informationService.getStoredProcessesInFolder(path);
				if (inFolder != null) {
					for (StoredProcess sp : inFolder) {
						add(found, sp);
					}
				}
			}
			else if (LOG.isDebugEnabled()) {
				LOG.debug("No stored process or folder at " + path);
			}
		}
		return new ArrayList<SPMetadata>(found.values());
	}

	/**
	 * Returns the stored processes a registered service depends on, in the order of its
	 * dependents. A dependent key that names no stored process is skipped. The information service
	 * of the session is used when none is given.
	 */
	public static List<SPMetadata> getMetadataForService(InformationServiceInterface informationService,
			SessionContextInterface sessionContext, RegisteredService service) throws WSException {
		List<SPMetadata> result = new ArrayList<SPMetadata>();
		// No dependents gives an empty list without touching the session.
		if (service == null || service.getDependents() == null) {
			return result;
		}
		if (informationService == null) {
			informationService = getInformationService(sessionContext);
		}
		for (String key : service.getDependents()) {
			StoredProcess storedProcess = informationService.getStoredProcessByKey(key);
			if (storedProcess != null) {
				result.add(new SPMetadata(storedProcess));
			}
			else {
				// A missing dependent is logged and skipped, not treated as a failure of the whole
				// service.
				LOG.warn("Service " + service.getName() + " depends on stored process " + key + ", which was not found.");
			}
		}
		return result;
	}

	/**
	 * Same as {@link #getMetadataForStp(InformationServiceInterface, SessionContextInterface,
	 * RegisteredService, String, boolean)} outside .NET mode.
	 */
	public static SPMetadata getMetadataForStp(InformationServiceInterface informationService,
			SessionContextInterface sessionContext, RegisteredService service, String operationName) throws WSException {
		return getMetadataForStp(informationService, sessionContext, service, operationName, false);
	}

	/**
	 * Returns the stored process of a registered service whose operation name is the given one, or
	 * null when the service is null or has no such operation. In .NET mode an operation name that
	 * differs only in case also matches, when no exact match exists.
	 */
	public static SPMetadata getMetadataForStp(InformationServiceInterface informationService,
			SessionContextInterface sessionContext, RegisteredService service, String operationName,
			boolean dotnetMode) throws WSException {
		if (service == null || operationName == null) {
			return null;
		}
		List<SPMetadata> storedProcesses = getMetadataForService(informationService, sessionContext, service);
		// Exact matches are tried across the whole list first, so a case-insensitive match never
		// wins over a later exact one.
		for (SPMetadata spMetadata : storedProcesses) {
			if (operationName.equals(spMetadata.getOperationName())) {
				return spMetadata;
			}
		}
		if (dotnetMode) {
			for (SPMetadata spMetadata : storedProcesses) {
				if (operationName.equalsIgnoreCase(spMetadata.getOperationName())) {
					return spMetadata;
				}
			}
		}
		return null;
	}

	/**
	 * Returns the stored process at the given path, or null when there is none.
	 */
	public static SPMetadata getMetadataForStp(SessionContextInterface sessionContext, String path) throws WSException {
		if (path == null) {
			return null;
		}
		StoredProcess storedProcess = getInformationService(sessionContext).getStoredProcessByPath(path);
		return (storedProcess == null ? null : new SPMetadata(storedProcess));
	}

	/**
	 * Returns the service name without surrounding white space. A missing name, or one that is not
	 * a letter or '_' followed by letters, digits, '_', '-' or '.', is a client fault (2000).
	 */
	public static String validateServiceName(String serviceName) throws WSException {
		if (serviceName == null || serviceName.trim().length() == 0) {
			throw clientFault(message("Helper.service.name.missing.ex.txt"), null);
		}
		String name = serviceName.trim();
		// The whole trimmed name must match. For example, "Sales-2.v1" passes, while "2Sales" and
		// "Sales Orders" fail.
		if (!SERVICE_NAME_PATTERN.matcher(name).matches()) {
			throw clientFault(MessageFormat.format(message("Helper.service.name.invalid.ex.fmt.txt"), name), null);
		}
		return name;
	}

	/**
	 * Returns the service namespace: null and empty as given, blank as empty, anything else without
	 * surrounding white space. A namespace that is not an absolute URI is a client fault (2000).
	 */
	public static String validateServiceNamespace(String serviceNamespace) throws WSException {
		// Null and empty come back unchanged; a blank namespace becomes empty.
		if (serviceNamespace == null || serviceNamespace.length() == 0) {
			return serviceNamespace;
		}
		String namespace = serviceNamespace.trim();
		if (namespace.length() == 0) {
			return namespace;
		}
		URISyntaxException cause = null;
		boolean absolute = false;
		try {
			// A parse failure and a relative URI give the same fault, with the parse error kept as
			// cause. For example, "Sales" is relative and fails; "urn:example" is absolute.
			absolute = new URI(namespace).isAbsolute();
		}
		catch (URISyntaxException e) {
			cause = e;
		}
		if (!absolute) {
			throw clientFault(MessageFormat.format(message("Helper.service.namespace.invalid.ex.fmt.txt"), namespace), cause);
		}
		return namespace;
	}

	/**
	 * Returns the URL of a service: scheme://host:port/context/services/serviceName from the
	 * current web service request, or /services/serviceName when there is no HTTP request.
	 */
	public static String getServiceURL(String serviceName) {
		HttpServletRequest request = null;
		TransportContext transportContext = TransportContextHolder.getTransportContext();
		if (transportContext != null) {
			WebServiceConnection connection = transportContext.getConnection();
			if (connection instanceof HttpServletConnection) {
				request = ((HttpServletConnection) connection).getHttpServletRequest();
			}
		}
		if (request == null) {
			// Outside an HTTP request only the path is returned, with no scheme or host.
			return Constants.SERVICES_CONTEXT + serviceName;
		}
		String host = request.getServerName();
		// A host holding ':' is an IPv6 literal and gets brackets, so ::1 becomes [::1] and the
		// port that follows stays separate.
		if (host != null && host.indexOf(':') >= 0 && !host.startsWith("[")) {
			host = "[" + host + "]";
		}
		StringBuilder url = new StringBuilder();
		// The port is always written, even the scheme's default such as 80.
		url.append(request.getScheme()).append("://").append(host).append(':').append(request.getServerPort());
		if (request.getContextPath() != null) {
			url.append(request.getContextPath());
		}
		url.append(Constants.SERVICES_CONTEXT).append(serviceName);
		return url.toString();
	}

	/**
	 * Returns the target namespace of a service from a base namespace: a urn base is joined to the
	 * name with ':' and any other with '/', unless the base already ends with it. For example
	 * "http://tempuri.org" and "Sales" give "http://tempuri.org/Sales"; "urn:example" gives
	 * "urn:example:Sales".
	 */
	public static String getTargetNamespaceFromBase(String base, String serviceName) {
		// With no base, the service name alone is the namespace.
		if (base == null || base.length() == 0) {
			return serviceName;
		}
		// The urn: check ignores case, so "URN:x" is also joined with ':'.
		String separator = (base.regionMatches(true, 0, "urn:", 0, 4) ? ":" : "/");
		if (base.endsWith(separator)) {
			return base + serviceName;
		}
		return base + separator + serviceName;
	}

	/**
	 * Returns the missing value a "missing" attribute names: ".", "._" or ".A" to ".Z" (the letter
	 * in any case). Anything else, and null, gives null.
	 */
	public static MissingValues getMissingValueObject(String missingValue) {
		if (missingValue == null) {
			return null;
		}
		// Surrounding blanks are ignored, so " .a " gives the same value as ".A".
		String symbol = missingValue.trim();
		for (MissingValues value : MissingValues.values()) {
			if (value.getSymbol().equalsIgnoreCase(symbol)) {
				return value;
			}
		}
		return null;
	}

	private static InformationServiceInterface getInformationService(SessionContextInterface sessionContext) throws WSException {
		try {
			return sessionContext.getUserContext().getInformationService();
		}
		catch (RemoteException e) {
			// Unlike clientFault(), this sets no error code or fault side here.
			throw new WSException(message("Helper.metadata.remote.ex.txt"), e);
		}
	}

	private static void add(Map<String, SPMetadata> found, StoredProcess storedProcess) {
		// Falls back to the path when the stored process has no key.
		String id = (storedProcess.getKey() != null ? storedProcess.getKey() : storedProcess.getPath());
		if (!found.containsKey(id)) {
			found.put(id, new SPMetadata(storedProcess));
		}
	}

	private static WSException clientFault(String message, Throwable cause) {
		WSException e = (cause == null ? new WSException(message) : new WSException(message, cause));
		e.setErrorCode(Constants.FAULT_ERROR_CODE_CLIENT_DATA);
		e.setClientFault(true);
		return e;
	}

	/**
	 * The message for a key of the maker bundle.
	 */
	private static String message(String key) {
		return RB.getResources().getString(key);
	}
}
