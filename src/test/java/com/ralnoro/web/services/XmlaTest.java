/*
 * Drives the XMLA endpoint at /services/XMLA end to end: discover and execute build a Discover or
 * Execute SOAP body from raw XML fragments and return the text of the answer, and each test checks
 * that text by substring or pattern. The tests cover the four supported request types, the Content
 * property, narrowing stored processes by path, running the Echo sample, and the fault codes for
 * bad requests. One test swaps the registered XMLA service for a copy that forbids anonymous
 * execution and must reload ConfigDAO both after the swap and after undoing it, so that later
 * calls see the seeded service again.
 */
package com.ralnoro.web.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralnoro.svcs.authentication.client.SecurityContext;
import com.ralnoro.svcs.registry.client.RegisteredService;
import com.ralnoro.svcs.registry.client.ServiceRegistrationInterface;
import com.ralnoro.svcs.registry.client.SoapRegistryInterface;
import com.ralnoro.web.services.dao.ConfigDAO;

import org.junit.Test;
import org.springframework.web.context.WebApplicationContext;

/**
 * XMLA Discover and Execute at /services/XMLA over HTTP against the running application.
 */
public class XmlaTest {

	/**
	 * Namespace of the Discover and Execute elements and of the Error element inside a fault.
	 */
	static final String XMLA_NS = "urn:schemas-microsoft-com:xml-analysis";
	/**
	 * Every accepted request carries this DataSourceInfo; badRequestsAreXmlaFaults shows that
	 * another provider, or none at all, is a client fault.
	 */
	static final String PROVIDER = "<DataSourceInfo>Provider=SASSPS</DataSourceInfo>";
	static final String SCHEMA = "<xsd:schema";
	/**
	 * Each opening row tag counts as one data row, so a test counts rows by counting this exact
	 * string.
	 */
	static final String ROW = "<row xmlns=\"urn:schemas-microsoft-com:xml-analysis:rowset\">";

	/**
	 * A null requestType leaves out the RequestType element entirely, which
	 * badRequestsAreXmlaFaults relies on. restrictions and properties are spliced in unescaped, so
	 * they must be well-formed XML fragments.
	 */
	static String discover(String requestType, String restrictions, String properties) throws Exception {
		return WebAppServer.soap("/services/XMLA", "", "<Discover xmlns=\"" + XMLA_NS + "\">"
				+ (requestType == null ? "" : "<RequestType>" + requestType + "</RequestType>")
				+ "<Restrictions><RestrictionList>" + restrictions + "</RestrictionList></Restrictions>"
				+ "<Properties><PropertyList>" + properties + "</PropertyList></Properties></Discover>").text();
	}

	/**
	 * The path goes unescaped into the name attribute of StoredProcess, and parameters go in as
	 * its child elements.
	 */
	static String execute(String path, String parameters, String properties) throws Exception {
		return WebAppServer.soap("/services/XMLA", "", "<Execute xmlns=\"" + XMLA_NS + "\"><Command><StoredProcess name=\"" + path
				+ "\">" + parameters + "</StoredProcess></Command><Properties><PropertyList>" + properties
				+ "</PropertyList></Properties></Execute>").text();
	}

	/**
	 * side is Client or Server. The pattern needs a non-empty Description and Source and an empty
	 * HelpFile. (?s) lets .* cross line breaks, because matches must cover the whole answer.
	 */
	static void assertXmlaFault(String answer, String side, int code) {
		assertTrue(answer, answer.contains("<faultcode>soapenv:" + side + "</faultcode>"));
		assertTrue(answer, answer.matches("(?s).*<n:Error xmlns:n=\"" + XMLA_NS + "\" ErrorCode=\"" + code
				+ "\" Description=\"[^\"]+\" Source=\"[^\"]+\" HelpFile=\"\"/>.*"));
	}

	@Test
	public void discoverAnswersEveryRequestTypeWithSchemaAndRows() throws Exception {
		// request type, a row it must hold, its number of rows (stored processes: only those with the XMLA keyword)
		String[][] expected = {
			{"DISCOVER_DATASOURCES", "<DataSourceName>SASSPS</DataSourceName>", "1"},
			{"DISCOVER_SCHEMA_ROWSETS", "<SchemaName>STOREDPROCESSES</SchemaName><Restrictions>Path</Restrictions>", "4"},
			{"DISCOVER_PROPERTIES", "<PropertyName>Content</PropertyName>", "5"},
			{"STOREDPROCESSES", "<Name>Echo</Name><Path>/Samples/Echo</Path>", "1"}};
		for (String[] type : expected) {
			// Content SchemaData asks for both the schema and the rows, so both checks below can
			// hold in the same answer.
			String answer = discover(type[0], "", PROVIDER + "<Content>SchemaData</Content>");
			assertTrue(answer, answer.contains("<n:DiscoverResponse"));
			assertTrue(answer, answer.contains(SCHEMA));
			assertTrue(answer, answer.contains(type[1]));
			// Splitting with limit -1 keeps trailing empty strings, so a row tag at the very end
			// still counts. For "aRbR" split on R that gives ["a","b",""], so 3 - 1 = 2; without
			// -1 the trailing "" is dropped and only 1 row would be counted.
			assertEquals(answer, Integer.parseInt(type[2]), answer.split(ROW, -1).length - 1);
		}
	}

	/**
	 * Content Schema must give the schema with no rows, and Content Data must give rows with no
	 * schema.
	 */
	@Test
	public void contentSelectsSchemaOrRows() throws Exception {
		String schema = discover("DISCOVER_DATASOURCES", "", PROVIDER + "<Content>Schema</Content>");
		assertTrue(schema, schema.contains(SCHEMA));
		assertFalse(schema, schema.contains(ROW));
		String data = discover("DISCOVER_DATASOURCES", "", PROVIDER + "<Content>Data</Content>");
		assertTrue(data, data.contains(ROW));
		assertFalse(data, data.contains(SCHEMA));
	}

	@Test
	public void storedProcessesAreNarrowedByPath() throws Exception {
		// The folder, the folder with a trailing slash, and the exact path all must find Echo.
		for (String path : new String[] {"/Samples", "/Samples/", "/Samples/Echo"}) {
			assertTrue(path, discover("STOREDPROCESSES", "<Path>" + path + "</Path>", PROVIDER).contains("<Path>/Samples/Echo</Path>"));
		}
		// "/Samples/Ech" must find nothing, so the restriction is not a plain string prefix of the
		// path.
		for (String path : new String[] {"/Samples/Streams", "/Samples/Ech"}) {
			assertFalse(path, discover("STOREDPROCESSES", "<Path>" + path + "</Path>", PROVIDER).contains(ROW));
		}
	}

	@Test
	public void executeReturnsTheWeboutOfTheStoredProcess() throws Exception {
		String answer = execute("/Samples/Echo", "<Parameter name=\"text\">hi</Parameter><Parameter name=\"count\">3</Parameter>",
				PROVIDER + "<UserName>biwsuser</UserName><Password>biwspass</Password>");
		assertTrue(answer, answer.contains("<n:ExecuteResponse"));
		// The expected variables list count before text, although the parameters were sent as text
		// then count.
		assertTrue(answer, answer.contains("<n:return><variables><variable name=\"SYSCC\">0</variable><variable name=\"SYSMSG\"/>"
				+ "<variable name=\"count\">3</variable><variable name=\"text\">hi</variable></variables></n:return>"));
	}

	@Test
	public void executeLogsOnWithTheGivenCredentialsAndElseAnonymouslyWhenAllowed() throws Exception {
		String echoed = "<variable name=\"text\">hi</variable>";
		String parameter = "<Parameter name=\"text\">hi</Parameter>";
		String user = "<UserName>biwsuser</UserName><Password>biwspass</Password>";
		// With the seeded service, a call without credentials must succeed, so it runs
		// anonymously.
		assertTrue(execute("/Samples/Echo", parameter, PROVIDER).contains(echoed));

		WebApplicationContext root = WebAppServer.rootContext();
		SoapRegistryInterface registry = root.getBean("serviceRegistry", SoapRegistryInterface.class);
		ServiceRegistrationInterface registration = root.getBean("serviceRegistration", ServiceRegistrationInterface.class);
		ConfigDAO configDAO = root.getBean("configDAO", ConfigDAO.class);
		SecurityContext admin = new SecurityContext("XmlaTest");
		RegisteredService seeded = registry.getSoapService(admin, "XMLA");
		// The copy keeps the seeded URL and description. It adds AnonymousExecution=false so that
		// logon without credentials is refused.
		RegisteredService strict = new RegisteredService("XMLA", seeded.getURL(), seeded.getDescription(), true, true, true);
		strict.addKeyword("XMLA");
		strict.addProperty("AnonymousExecution", "false");
		// The seeded entry is unregistered before strict is registered under the same name, XMLA.
		registration.unregister(admin, seeded, "XmlaTest");
		registration.register(admin, strict, "XmlaTest");
		// The configuration is read again so that the endpoint sees strict rather than the cached
		// seeded service.
		configDAO.reload();
		try {
			// Without UserName and Password the call must now be a client fault with code 1000.
			assertXmlaFault(execute("/Samples/Echo", parameter, PROVIDER), "Client", 1000);
			assertTrue(execute("/Samples/Echo", parameter, PROVIDER + user).contains(echoed));
		}
		finally {
			// the registry seeds XMLA again once it is gone
			registration.unregister(admin, strict, "XmlaTest");
			// Reloading again lets the final check at the end of this test see the reseeded
			// service and not strict.
			configDAO.reload();
		}
		assertTrue(execute("/Samples/Echo", parameter, PROVIDER).contains(echoed));
	}

	@Test
	public void badRequestsAreXmlaFaults() throws Exception {
		// The faults are, in order: no RequestType, a foreign provider, no DataSourceInfo, an
		// Execute with no properties, an unsupported request type, and an unknown stored process.
		// All of them are code 2000.
		assertXmlaFault(discover(null, "", PROVIDER), "Client", 2000);
		assertXmlaFault(discover("DISCOVER_DATASOURCES", "", "<DataSourceInfo>Provider=Other</DataSourceInfo>"), "Client", 2000);
		assertXmlaFault(discover("DISCOVER_DATASOURCES", "", ""), "Client", 2000);
		assertXmlaFault(execute("/Samples/Echo", "", ""), "Client", 2000);
		assertXmlaFault(discover("MDSCHEMA_CUBES", "", PROVIDER), "Client", 2000);
		assertXmlaFault(execute("/Samples/Nothing", "", PROVIDER), "Client", 2000);
		// A wrong password gives code 1000, the same code as a refused anonymous logon.
		assertXmlaFault(execute("/Samples/Echo", "", PROVIDER + "<UserName>biwsuser</UserName><Password>wrong</Password>"), "Client", 1000);
	}
}
