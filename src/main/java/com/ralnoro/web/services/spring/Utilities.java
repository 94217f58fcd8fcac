package com.ralnoro.web.services.spring;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.util.UriUtils;

/**
 * Reads what a request asks for from its URL.
 */
public class Utilities {

	/**
	 * The part of a path after which a stored process path follows.
	 */
	public static final String DEFAULT_CONTEXT = "/storedProcesses/";

	private Utilities() {
	}

	/**
	 * Same as {@link #getRequestInformation(HttpServletRequest, String)} with the default context
	 * "/storedProcesses/".
	 */
	public static RequestInformation getRequestInformation(HttpServletRequest request) {
		return getRequestInformation(request, DEFAULT_CONTEXT);
	}

	/**
	 * Builds the request information. The uri is the request URL without its query. The path is
	 * the request URI without the context path. When the path holds the given context, the rest
	 * of the path after it, URL-decoded and with a leading '/', is the one stored process path and
	 * the service name is its last segment; for example ".../storedProcesses/Samples/Echo" gives
	 * the path "/Samples/Echo" and the name "Echo". Otherwise the service name is the last path
	 * segment and there are no stored process paths (null). A GET whose query names "wsdl", in any
	 * case, is a WSDL request.
	 */
	public static RequestInformation getRequestInformation(HttpServletRequest request, String context) {
		// An empty context would match every path at index 0, so the default is used for null or
		// empty.
		if (context == null || context.length() == 0) {
			context = DEFAULT_CONTEXT;
		}

		String uri = request.getRequestURL().toString();
		// Any '?' and what follows are cut, so the uri never holds a query.
		int queryIndex = uri.indexOf('?');
		if (queryIndex >= 0) {
			uri = uri.substring(0, queryIndex);
		}

		String path = request.getRequestURI();
		if (path == null) {
			path = "";
		}
		String contextPath = request.getContextPath();
		// Removed only as a prefix: "/ws/storedProcesses/A" under context path "/ws" becomes
		// "/storedProcesses/A".
		if (contextPath != null && contextPath.length() > 0 && path.startsWith(contextPath)) {
			path = path.substring(contextPath.length());
		}

		String serviceName;
		Set<String> storedProcesses = null;
		// Matched on the undecoded path at its first occurrence; only the rest after the context
		// is decoded.
		int contextIndex = path.indexOf(context);
		if (contextIndex >= 0) {
			// Slashes are trimmed after decoding, so "//A/B/" gives "/A/B"; an empty rest gives
			// "/" and an empty service name.
			String storedProcessPath = "/" + trimSlashes(decode(path.substring(contextIndex + context.length())));
			storedProcesses = new LinkedHashSet<String>();
			storedProcesses.add(storedProcessPath);
			serviceName = lastSegment(storedProcessPath);
		}
		else {
			// For "/services/Echo/" the name is "Echo"; an empty path gives an empty name.
			serviceName = lastSegment(path);
		}

		return new RequestInformation(uri, serviceName, storedProcesses, isWsdlRequest(request));
	}

	/**
	 * A GET whose query string has a parameter named "wsdl" in any case, with or without a value.
	 * Only the query string is read, so a request body is never consumed.
	 */
	private static boolean isWsdlRequest(HttpServletRequest request) {
		if (!"GET".equalsIgnoreCase(request.getMethod())) {
			return false;
		}
		String query = request.getQueryString();
		if (query == null) {
			return false;
		}
		// Each name is decoded and trimmed first, so "?WSDL", "?x=1&wsdl=" and "?%77sdl" all
		// count.
		for (String parameter : query.split("&")) {
			int equalsIndex = parameter.indexOf('=');
			String name = (equalsIndex >= 0 ? parameter.substring(0, equalsIndex) : parameter);
			if ("wsdl".equalsIgnoreCase(decode(name).trim())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Decodes %XX escapes as UTF-8; '+' stays as it is, as in a path. Text with a broken escape is
	 * returned unchanged.
	 */
	private static String decode(String s) {
		try {
			return UriUtils.decode(s, StandardCharsets.UTF_8);
		}
		catch (IllegalArgumentException e) {
			return s;
		}
	}

	private static String trimSlashes(String s) {
		int start = 0;
		int end = s.length();
		while (start < end && s.charAt(start) == '/') {
			start++;
		}
		while (end > start && s.charAt(end - 1) == '/') {
			end--;
		}
		return s.substring(start, end);
	}

	private static String lastSegment(String path) {
		String trimmed = trimSlashes(path);
		// With no '/' left, lastIndexOf gives -1 and the whole trimmed text is returned.
		return trimmed.substring(trimmed.lastIndexOf('/') + 1);
	}
}
