package com.ralnoro.web.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ralnoro.svcs.authentication.client.SecurityContext;
import com.ralnoro.svcs.registry.client.RegisteredService;
import com.ralnoro.svcs.registry.client.SoapRegistryInterface;
import com.ralnoro.web.services.dao.ConfigDAO;
import com.ralnoro.web.services.maker.MakerConstants;
import com.ralnoro.web.services.spring.CachedWsdlDefinition;
import com.ralnoro.web.services.spring.RequestInformation;
import com.ralnoro.web.services.spring.WsdlCache;

import java.io.StringReader;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.wsdl.Definition;
import javax.wsdl.Operation;
import javax.wsdl.Port;
import javax.wsdl.Service;
import javax.wsdl.extensions.soap.SOAPAddress;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLReader;
import javax.xml.XMLConstants;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.junit.Test;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * The generated WSDL of a made service and of a stored process by path, its cache, and request
 * validation against it, over HTTP against the running application.
 */
public class WsdlTest {

	static final String BI_NS = "http://www.ralnoro.com/xml/namespace/biwebservices";

	static WsdlCache cache() throws Exception {
		return WebAppServer.rootContext().getBean("wsdlCache", WsdlCache.class);
	}

	static RequestInformation key(String path, String name, Set<String> storedProcesses) throws Exception {
		return new RequestInformation(WebAppServer.baseUrl() + path, name, storedProcesses, true);
	}

	static Definition parse(WebAppServer.Answer answer) throws Exception {
		assertEquals(answer.text(), 200, answer.status);
		WSDLReader reader = WSDLFactory.newInstance().newWSDLReader();
		reader.setFeature("javax.wsdl.verbose", false);
		return reader.readWSDL(null, new InputSource(new StringReader(answer.text())));
	}

	/** Compiles the schemas of the WSDL's types, the attachments one first, as the invoker does. */
	static Schema compile(Definition definition) throws Exception {
		List<Source> schemas = new ArrayList<Source>();
		for (Object extension : definition.getTypes().getExtensibilityElements()) {
			Element schema = ((javax.wsdl.extensions.schema.Schema) extension).getElement();
			if (MakerConstants.ATTACHMENTS_NS.equals(schema.getAttribute("targetNamespace"))) {
				schemas.add(0, new DOMSource(schema));
			} else {
				schemas.add(new DOMSource(schema));
			}
		}
		return SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(schemas.toArray(new Source[0]));
	}

	static void assertValid(Schema schema, String namespace, String instance) throws Exception {
		String xml = instance.replaceFirst("^<t:(\\w+)", "<t:$1 xmlns:t=\"" + namespace + "\" xmlns:p=\"" + MakerConstants.ATTACHMENTS_NS + "\"");
		schema.newValidator().validate(new StreamSource(new StringReader(xml)));
	}

	static void assertOperationsAndAddress(Definition definition, String namespace, String path, String... operations) throws Exception {
		assertEquals(namespace, definition.getTargetNamespace());
		List<String> names = new ArrayList<String>();
		for (Object operation : ((javax.wsdl.PortType) definition.getAllPortTypes().values().iterator().next()).getOperations()) {
			names.add(((Operation) operation).getName());
		}
		Collections.sort(names);
		assertEquals(java.util.Arrays.asList(operations), names);
		Service service = (Service) definition.getServices().values().iterator().next();
		Port port = (Port) service.getPorts().values().iterator().next();
		assertEquals(WebAppServer.baseUrl() + path, ((SOAPAddress) port.getExtensibilityElements().get(0)).getLocationURI());
	}

	@Test
	public void wsdlOfAMadeServiceDescribesEveryOperationAndItsTypes() throws Exception {
		String ns = "urn:wsdltest:all";
		assertEquals(200, WebAppServer.soap("/services/WebServiceMaker", WebServiceMakerTest.USER, WebServiceMakerTest.make("WsdlAll", ns, null,
				"/Samples/Echo", "/Samples/Prompts", "/Samples/Streams", "/Samples/Package")).status);
		Definition definition = parse(WebAppServer.get("/services/WsdlAll?wsdl"));
		assertOperationsAndAddress(definition, ns, "/services/WsdlAll", "AllTypes", "Copy", "Echo", "Report");

		Schema schema = compile(definition);
		StringBuilder prompts = new StringBuilder("<t:AllTypes><t:parameters>");
		for (String prompt : "str strList int intList num numList ts tsList intRange numRange tsRange strRange bool file dataSource library column olap".split(" ")) {
			prompts.append("<t:").append(prompt).append("/>");
		}
		assertValid(schema, ns, prompts.append("</t:parameters></t:AllTypes>").toString());
		assertValid(schema, ns, "<t:Copy><t:streams><t:bin/><t:doc/></t:streams><t:sourceTables><t:data/></t:sourceTables>"
				+ "<t:targetTables><t:data/></t:targetTables></t:Copy>");
		assertValid(schema, ns, "<t:Report><t:parameters><t:title/></t:parameters><t:streams><t:bin/></t:streams></t:Report>");
		assertValid(schema, ns, "<t:EchoResponse><t:EchoResult><t:Parameters><t:text>a</t:text><t:count>1</t:count></t:Parameters>"
				+ "<t:Streams><t:_WEBOUT><t:Value><x/></t:Value></t:_WEBOUT></t:Streams></t:EchoResult></t:EchoResponse>");
		assertValid(schema, ns, "<t:CopyResponse><t:CopyResult><t:Streams><t:bin><t:Value>AA==</t:Value></t:bin><t:doc><t:Value><x/></t:Value></t:doc>"
				+ "</t:Streams><t:Tables><t:data><t:Value><x/></t:Value></t:data></t:Tables></t:CopyResult></t:CopyResponse>");
		assertValid(schema, ns, "<t:ReportResponse><t:ReportResult><t:Parameters><t:title>r</t:title></t:Parameters>"
				+ "<p:Package><p:Entries><p:Entry><p:Stream name=\"bin\"><p:Value>AA==</p:Value></p:Stream></p:Entry></p:Entries></p:Package>"
				+ "</t:ReportResult></t:ReportResponse>");
	}

	@Test
	public void wsdlOfAStoredProcessByPathUsesTheDefaultNamespace() throws Exception {
		Definition definition = parse(WebAppServer.get("/services/storedProcesses/Samples/Echo?WSDL"));
		assertOperationsAndAddress(definition, BI_NS, "/services/storedProcesses/Samples/Echo", "Echo");
		assertValid(compile(definition), BI_NS, "<t:Echo><t:parameters><t:count>2</t:count><t:text>hi</t:text></t:parameters></t:Echo>");
		assertTrue(cache().contains(key("/services/storedProcesses/Samples/Echo", "Echo", Collections.singleton("/Samples/Echo"))));
	}

	@Test
	public void aCachedWsdlIsServedWithLastModifiedUntilReloaded() throws Exception {
		WebServiceMakerTest.makeService("WsdlCached");
		RequestInformation key = key("/services/WsdlCached", "WsdlCached", null);
		WsdlCache cache = cache();
		assertEquals(200, WebAppServer.get("/services/WsdlCached?wsdl").status);
		CachedWsdlDefinition first = cache.get(key);
		assertNotNull(first);

		WebAppServer.Answer again = WebAppServer.get("/services/WsdlCached?wsdl");
		assertEquals(200, again.status);
		assertTrue(again.text().contains("WsdlCachedPortType"));
		String lastModified = again.headers.get("Last-Modified").get(0);
		assertEquals(first.getTimestamp() / 1000, java.time.ZonedDateTime.parse(lastModified,
				java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME).toEpochSecond());
		assertSame(first, cache.get(key));

		assertTrue(WebAppServer.get("/services/WsdlCached?wsdl&reload").text().contains("WsdlCachedPortType"));
		assertNotSame(first, cache.get(key));

		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		Set<ObjectName> names = server.queryNames(new ObjectName("*:type=WsdlCache,*"), null);
		assertEquals(1, names.size());
		server.invoke(names.iterator().next(), "reload", null, null);
		assertEquals(0, cache.size());
	}

	@Test
	public void anUnknownServiceOrPathHasNoWsdl() throws Exception {
		WsdlCache cache = cache();
		int cached = cache.size();
		for (String path : new String[] {"/services/WsdlNeverMade", "/services/storedProcesses/Samples/Nowhere"}) {
			WebAppServer.Answer answer = WebAppServer.get(path + "?wsdl");
			assertTrue(answer.status + " " + answer.text(), answer.status >= 400);
			assertFalse(answer.text().contains("definitions"));
		}
		assertEquals(cached, cache.size());
	}

	@Test
	public void requestsAreValidatedAgainstTheWsdlWhenTheServiceAsks() throws Exception {
		WebServiceMakerTest.makeService("WsdlValidated");
		RegisteredService service = WebAppServer.rootContext().getBean("serviceRegistry", SoapRegistryInterface.class)
				.getSoapService(new SecurityContext(), "WsdlValidated");
		service.addProperty("ValidateRequestWithSchema", "true");
		service.addProperty("ValidateResponseWithSchema", "true");
		WebAppServer.rootContext().getBean("configDAO", ConfigDAO.class).reload();

		String open = "<t:Echo xmlns:t=\"http://tempuri.org/WsdlValidated\"><t:parameters>";
		WebAppServer.Answer good = WebAppServer.soap("/services/WsdlValidated", "", open + "<t:text>hi</t:text><t:count>3</t:count></t:parameters></t:Echo>");
		assertEquals(good.text(), 200, good.status);
		assertTrue(good.text(), good.text().contains("EchoResult"));

		for (String bad : new String[] {"<t:count>three</t:count>", "<t:colour>red</t:colour>"}) {
			WebAppServer.Answer answer = WebAppServer.soap("/services/WsdlValidated", "", open + bad + "</t:parameters></t:Echo>");
			WebServiceMakerTest.assertFault(answer, "Client", 2000);
			assertTrue(answer.text(), answer.text().contains("does not match the service schema"));
		}
	}
}
