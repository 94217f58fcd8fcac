/*
 * Builds the SOAP document/literal binding of a generated web service, with one operation per
 * SPMetadata entry, in two forms. getBinding writes a detached binding element into a DOM
 * document. addBindings fills a javax.wsdl Definition with the binding, its port type, a request
 * and a response message per operation, and a service whose one port points at the given address.
 * Both take each soapAction from getAddressingAction, so the two forms agree on actions.
 */
package com.ralnoro.web.services.maker;

import java.util.List;

import javax.wsdl.Binding;
import javax.wsdl.BindingInput;
import javax.wsdl.BindingOperation;
import javax.wsdl.BindingOutput;
import javax.wsdl.Definition;
import javax.wsdl.Input;
import javax.wsdl.Message;
import javax.wsdl.Operation;
import javax.wsdl.Output;
import javax.wsdl.Part;
import javax.wsdl.Port;
import javax.wsdl.PortType;
import javax.wsdl.Service;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.ExtensionRegistry;
import javax.wsdl.extensions.soap.SOAPAddress;
import javax.wsdl.extensions.soap.SOAPBinding;
import javax.wsdl.extensions.soap.SOAPBody;
import javax.wsdl.extensions.soap.SOAPOperation;
import javax.xml.namespace.QName;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class BindingHelper {

  /**
   * The element is created but not attached; the caller appends it. Names derive from serviceName:
   * Orders gives OrdersSoapBinding with type tns:OrdersPortType, so tns must be declared where the
   * element ends up.
   */
  public static Element getBinding(String serviceName, String targetNamespace, List<SPMetadata> spList, Document domDoc) {
    Element binding = domDoc.createElement("binding");
    binding.setAttribute("name", serviceName+"SoapBinding");
    binding.setAttribute("type", "tns:"+serviceName+"PortType");

    Element el = (Element) binding.appendChild(domDoc.createElement("soap:binding"));
    el.setAttribute("style", "document");
    el.setAttribute("transport", "http://schemas.xmlsoap.org/soap/http");

    // Each SPMetadata adds one operation whose soap:operation carries the derived action and whose
    // input and output each hold a literal soap:body. An empty list leaves only the soap:binding
    // child.
    for (SPMetadata meta : spList) {
      Element operation = (Element) binding.appendChild(domDoc.createElement("operation"));
      operation.setAttribute("name", meta.getOperationName());
      el = (Element) operation.appendChild(domDoc.createElement("soap:operation"));
      el.setAttribute("soapAction", getAddressingAction(targetNamespace, meta.getOperationName()));

      el = (Element) operation.appendChild(domDoc.createElement("input")).appendChild(domDoc.createElementNS("http://schemas.xmlsoap.org/wsdl/soap/", "soap:body"));
      el.setAttribute("use", "literal");

      el = (Element) operation.appendChild(domDoc.createElement("output")).appendChild(domDoc.createElementNS("http://schemas.xmlsoap.org/wsdl/soap/", "soap:body"));
      el.setAttribute("use", "literal");
    }

    return binding;
  }




  /**
   * Everything created is registered on def, so def is changed in place. The registry supplies the
   * SOAP extension elements named by MakerConstants.
   */
  public static void addBindings(Definition def, ExtensionRegistry registry, String serviceName, String targetNamespace, List<SPMetadata> spList, String address) throws WSDLException {
    Binding binding=def.createBinding();
    binding.setUndefined(false);
    binding.setQName(Util.getBindingName(targetNamespace, serviceName));
    def.addBinding(binding);
    SOAPBinding soapBinding=(SOAPBinding)registry.createExtension(Binding.class, MakerConstants.SOAP_BINDING);
    binding.addExtensibilityElement(soapBinding);
    soapBinding.setStyle("document");
    soapBinding.setTransportURI("http://schemas.xmlsoap.org/soap/http");
    PortType portType = def.createPortType();
    portType.setQName(Util.getQNameForPortType(targetNamespace, serviceName));
    portType.setUndefined(false);
    binding.setPortType(portType);
    def.addPortType(portType);
    for (SPMetadata meta : spList) {
      //binding operation
      BindingOperation bindingOp = def.createBindingOperation();
      bindingOp.setName(meta.getOperationName());
      SOAPOperation soapOp=(SOAPOperation)registry.createExtension(BindingOperation.class, MakerConstants.SOAP_OPERATION);
      soapOp.setSoapActionURI(getAddressingAction(targetNamespace, meta.getOperationName()));
      bindingOp.addExtensibilityElement(soapOp);
      //input
      BindingInput bindingInput = def.createBindingInput();
      bindingOp.setBindingInput(bindingInput);
      SOAPBody soapBodyIn=(SOAPBody)registry.createExtension(BindingInput.class, MakerConstants.SOAP_BODY);
      soapBodyIn.setUse("literal");
      bindingInput.addExtensibilityElement(soapBodyIn);
      //output
      BindingOutput bindingOut = def.createBindingOutput();
      bindingOp.setBindingOutput(bindingOut);
      SOAPBody soapBodyOut=(SOAPBody)registry.createExtension(BindingInput.class, MakerConstants.SOAP_BODY);
      soapBodyOut.setUse("literal");
      bindingOut.addExtensibilityElement(soapBodyOut);
      binding.addBindingOperation(bindingOp);


      //operation
      Operation operation = def.createOperation();
      operation.setUndefined(false);
      portType.addOperation(operation);
      operation.setName(meta.getOperationName());
      //input message
      Input opIn = def.createInput();
      operation.setInput(opIn);
      Message opInMessage = def.createMessage();
      opIn.setMessage(opInMessage);
      opInMessage.setUndefined(false);
      // The request message and its part's element share one QName, the operation name in the
      // target namespace; the response uses the name Util derives for responses.
      opInMessage.setQName(new QName(targetNamespace, meta.getOperationName()));
      def.addMessage(opInMessage);
      Part opInMessagePart=def.createPart();
      opInMessage.addPart(opInMessagePart);
      opInMessagePart.setName("parameters");
      opInMessagePart.setElementName(new QName(targetNamespace, meta.getOperationName()));
      //output message
      QName response = new QName(targetNamespace, Util.getElementNameForResponse(meta.getOperationName()));
      Output opOut = def.createOutput();
      operation.setOutput(opOut);
      Message opOutMessage = def.createMessage();
      opOut.setMessage(opOutMessage);
      opOutMessage.setUndefined(false);
      opOutMessage.setQName(response);
      def.addMessage(opOutMessage);
      Part opOutMessagePart=def.createPart();
      opOutMessage.addPart(opOutMessagePart);
      opOutMessagePart.setName("parameters");
      opOutMessagePart.setElementName(response);

    }
    //service
    Service service=def.createService();                    
    service.setQName(new QName(serviceName));
    def.addService(service);
    //port
    Port port=def.createPort();
      service.addPort(port);
      port.setBinding(binding);
      port.setName(Util.getPortName(serviceName));
      SOAPAddress soapAddress=(SOAPAddress)registry.createExtension(Port.class, MakerConstants.SOAP_ADDRESS);
      soapAddress.setLocationURI(address);
      port.addExtensibilityElement(soapAddress);

  }

  /**
   * Joins namespace and operation name with the separator the namespace style needs: a namespace
   * starting with urn gets a colon, any other a slash, and none is added if already present. For
   * example, urn:demo and run give urn:demo:run, and a namespace ending in /ns gives /ns/run. The
   * urn check is case-sensitive.
   */
  public static String getAddressingAction(String targetNamespace, String operationName) {
        final StringBuffer addressingAction = new StringBuffer(targetNamespace);
        
        if (targetNamespace.startsWith("urn")) {
          if (!targetNamespace.endsWith(":")) {
            addressingAction.append(":");
          }
        }
        else if (!targetNamespace.endsWith("/")) {
          addressingAction.append("/");
        }
        addressingAction.append(operationName);
        return addressingAction.toString();
    }

}
