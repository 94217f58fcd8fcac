package com.ralnoro.web.services.maker;

import javax.xml.namespace.QName;

/**
 * Names of the WSDL parts generated for a service.
 */
public class Util {

	/**
	 * Holds only static name builders and is never instantiated.
	 */
	private Util() {
	}

	/**
	 * The binding: {namespace}serviceNameSoapBinding.
	 */
	public static QName getBindingName(String namespace, String serviceName) {
		// For service "Echo" in namespace ns this gives {ns}EchoSoapBinding.
		return new QName(namespace, serviceName + "SoapBinding");
	}

	/**
	 * The port type: {namespace}serviceNamePortType.
	 */
	public static QName getQNameForPortType(String namespace, String serviceName) {
		return new QName(namespace, serviceName + "PortType");
	}

	/**
	 * The response element of an operation: operationNameResponse.
	 */
	public static String getElementNameForResponse(String operationName) {
		// A bare local name with no namespace; "run" gives "runResponse".
		return operationName + "Response";
	}

	/**
	 * The port of a service: serviceNamePort.
	 */
	public static String getPortName(String serviceName) {
		return serviceName + "Port";
	}
}
