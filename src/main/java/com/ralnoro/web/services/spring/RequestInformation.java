package com.ralnoro.web.services.spring;

import java.util.Objects;
import java.util.Set;

/**
 * What a request to the services asks for: its URL without the query, the service name, the stored
 * process paths (null for a generated service) and whether it is a WSDL request. It is the key of
 * the WSDL cache, so equality and hash code are over all four values.
 */
public class RequestInformation {
	private final String uri;
	private final String serviceName;
	/**
	 * Not final, unlike the other fields, because setStoredProcesses replaces it, and that changes
	 * both equals and hashCode.
	 */
	private Set<String> storedProcesses;
	private final boolean wsdlRequest;

	public RequestInformation(String uri, String serviceName, Set<String> storedProcesses, boolean wsdlRequest) {
		this.uri = uri;
		this.serviceName = serviceName;
		this.storedProcesses = storedProcesses;
		this.wsdlRequest = wsdlRequest;
	}

	public String getUri() {
		return uri;
	}

	public String getServiceName() {
		return serviceName;
	}

	public Set<String> getStoredProcesses() {
		return storedProcesses;
	}

	/**
	 * Changing the paths changes the hash code, so do not call this on a key already in a map.
	 */
	public void setStoredProcesses(Set<String> storedProcesses) {
		this.storedProcesses = storedProcesses;
	}

	public boolean isWsdlRequest() {
		return wsdlRequest;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof RequestInformation)) {
			return false;
		}
		RequestInformation other = (RequestInformation) obj;
		// Set equality ignores order and the set class, so the same paths in any order make an
		// equal key.
		return wsdlRequest == other.wsdlRequest
				&& Objects.equals(uri, other.uri)
				&& Objects.equals(serviceName, other.serviceName)
				&& Objects.equals(storedProcesses, other.storedProcesses);
	}

	@Override
	public int hashCode() {
		// Consistent with equals: the same four values are hashed, and nulls are allowed.
		return Objects.hash(uri, serviceName, storedProcesses, wsdlRequest);
	}
}
