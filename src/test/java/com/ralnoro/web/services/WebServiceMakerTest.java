package com.ralnoro.web.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralnoro.svcs.authentication.client.SecurityContext;
import com.ralnoro.svcs.registry.client.RegisteredService;
import com.ralnoro.svcs.registry.client.SoapRegistryInterface;
import com.ralnoro.web.services.spring.endpoint.maker.MakeWebServiceAxiomEndpoint;

import org.junit.Test;
import org.springframework.web.context.WebApplicationContext;

/**
 * MakeWebService, ListWebServices and RemoveWebService over HTTP against the running application.
 */
public class WebServiceMakerTest {

	static final String NS = "http://support.ralnoro.com/xml/namespace/biwebservices/webservicemaker-9.2";
	static final String USER = WebAppServer.token("biwsuser", "biwspass");

	static String make(String name, String namespace, String publish, String... paths) {
		StringBuilder sb = new StringBuilder("<n:MakeWebService xmlns:n=\"" + NS + "\">");
		sb.append("<n:serviceName>").append(name).append("</n:serviceName>");
		if (namespace != null) {
			sb.append("<n:serviceNamespace>").append(namespace).append("</n:serviceNamespace>");
		}
		sb.append("<n:storedProcessPaths>");
		for (String path : paths) {
			sb.append("<n:string>").append(path).append("</n:string>");
		}
		sb.append("</n:storedProcessPaths><n:keywords><n:string>demo</n:string><n:string></n:string></n:keywords>");
		if (publish != null) {
			sb.append("<n:publishMetadata>").append(publish).append("</n:publishMetadata>");
		}
		return sb.append("</n:MakeWebService>").toString();
	}

	/** Registers a service made of the echo stored process and the streams folder; answers its response. */
	static WebAppServer.Answer makeService(String name) throws Exception {
		return WebAppServer.soap("/services/WebServiceMaker", USER, make(name, null, null, "/Samples/Echo", "/Samples/Streams"));
	}

	static RegisteredService registered(String name) throws Exception {
		SoapRegistryInterface registry = WebAppServer.rootContext().getBean("serviceRegistry", SoapRegistryInterface.class);
		return registry.getSoapService(new SecurityContext(), name);
	}

	static String list() throws Exception {
		return WebAppServer.soap("/services/WebServiceMaker", USER, "<n:ListWebServices xmlns:n=\"" + NS + "\"/>").text();
	}

	static WebAppServer.Answer remove(String name) throws Exception {
		return WebAppServer.soap("/services/WebServiceMaker", USER,
				"<n:RemoveWebService xmlns:n=\"" + NS + "\"><n:serviceName>" + name + "</n:serviceName></n:RemoveWebService>");
	}

	static void assertFault(WebAppServer.Answer answer, String side, int code) {
		assertEquals(answer.text(), 500, answer.status);
		assertTrue(answer.text(), answer.text().contains(side + "</faultcode>"));
		assertTrue(answer.text(), answer.text().contains("code=\"" + code + "\""));
	}

	@Test
	public void makeWebServiceRegistersTheServiceAndAnswersItsUrl() throws Exception {
		WebAppServer.Answer answer = makeService("MakerSales");
		assertEquals(answer.text(), 200, answer.status);
		assertTrue(answer.text(), answer.text().matches("(?s).*MakeWebServiceResult>http://127\\.0\\.0\\.1:\\d+/services/MakerSales<.*"));

		RegisteredService service = registered("MakerSales");
		assertNotNull(service);
		assertTrue(service.getKeywords().containsAll(java.util.Arrays.asList("BIWS4J", "WIP", "demo")));
		assertFalse(service.getKeywords().contains(""));
		assertEquals(java.util.Arrays.asList("SP-ECHO", "SP-COPY"), service.getDependents());
		assertEquals("http://tempuri.org/MakerSales", service.getProperty("Namespace"));
	}

	@Test
	public void serviceNamespaceAndPublishMetadataAreHonoured() throws Exception {
		assertEquals(200, WebAppServer.soap("/services/WebServiceMaker", USER,
				make("MakerOwnNs", "urn:example:sales", null, "/Samples/Echo")).status);
		assertEquals("urn:example:sales", registered("MakerOwnNs").getProperty("Namespace"));

		for (String publish : new String[] {"0", "false"}) {
			WebAppServer.Answer answer = WebAppServer.soap("/services/WebServiceMaker", USER,
					make("MakerUnpublished", null, publish, "/Samples/Echo"));
			assertTrue(answer.text(), answer.text().contains("/services/MakerUnpublished</"));
			assertNull(registered("MakerUnpublished"));
		}
	}

	@Test
	public void makeWebServiceRejectsBadRequestsAsClientFaults() throws Exception {
		makeService("MakerTwice");
		assertFault(makeService("MakerTwice"), "Client", 2000);
		assertFault(WebAppServer.soap("/services/WebServiceMaker", USER, make("MakerNothing", null, null, "/Nowhere")), "Client", 2000);
		assertFault(WebAppServer.soap("/services/WebServiceMaker", USER, make("", null, null, "/Samples/Echo")), "Client", 2000);
		assertFault(WebAppServer.soap("/services/WebServiceMaker", USER, make("1 bad name", null, null, "/Samples/Echo")), "Client", 2000);
		assertFault(WebAppServer.soap("/services/WebServiceMaker", USER, make("MakerBadNs", "not a uri", null, "/Samples/Echo")), "Client", 2000);
		assertNull(registered("MakerNothing"));
	}

	@Test
	public void webServiceMakerRefusesCallersWithoutValidCredentials() throws Exception {
		assertFault(WebAppServer.soap("/services/WebServiceMaker", "", make("MakerAnon", null, null, "/Samples/Echo")), "Client", 1000);
		assertFault(WebAppServer.soap("/services/WebServiceMaker", WebAppServer.token("biwsuser", "wrong"),
				"<n:ListWebServices xmlns:n=\"" + NS + "\"/>"), "Client", 1000);
		assertNull(registered("MakerAnon"));
	}

	@Test
	public void listWebServicesListsExactlyTheMadeServices() throws Exception {
		makeService("MakerListed");
		String listed = list();
		assertTrue(listed, listed.contains(">MakerListed</"));
		assertFalse(listed, listed.contains(">WebServiceMaker</"));
		assertFalse(listed, listed.contains(">XMLA</"));
	}

	@Test
	public void removeWebServiceUnregistersTheServiceAndDropsItsWsdl() throws Exception {
		makeService("MakerRemoved");
		assertEquals(200, WebAppServer.get("/services/MakerRemoved?wsdl").status);
		com.ralnoro.web.services.spring.WsdlCache cache = WebAppServer.rootContext().getBean(com.ralnoro.web.services.spring.WsdlCache.class);
		int cached = cache.size();

		WebAppServer.Answer answer = remove("MakerRemoved");
		assertEquals(answer.text(), 200, answer.status);
		assertTrue(answer.text().contains("RemoveWebServiceResponse"));
		assertNull(registered("MakerRemoved"));
		assertFalse(list().contains(">MakerRemoved</"));
		assertEquals(cached - 1, cache.size());

		WebAppServer.Answer unknown = remove("MakerNeverMade");
		assertEquals(200, unknown.status);
		assertTrue(unknown.text().contains("RemoveWebServiceResponse"));
	}

	@Test
	public void anUnexpectedErrorIsAServerFault() throws Exception {
		WebApplicationContext services = (WebApplicationContext) WebAppServer.rootContext().getServletContext()
				.getAttribute("org.springframework.web.servlet.FrameworkServlet.CONTEXT.services");
		MakeWebServiceAxiomEndpoint endpoint = services.getBean(MakeWebServiceAxiomEndpoint.class);
		endpoint.setServiceRegistration(null);
		try {
			WebAppServer.Answer answer = makeService("MakerBroken");
			assertFault(answer, "Server", 4000);
			assertTrue(answer.text(), answer.text().contains("is null"));
		} finally {
			endpoint.setServiceRegistration(services.getBean("serviceRegistration",
					com.ralnoro.svcs.registry.client.ServiceRegistrationInterface.class));
		}
	}
}
