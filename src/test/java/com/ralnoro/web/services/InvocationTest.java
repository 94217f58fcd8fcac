/*
 * Tests drive the running web application over HTTP SOAP through WebAppServer. Each test makes a
 * service from stored processes with the maker service, posts a request, and checks the status,
 * body text, fault code, MIME parts or captured audit messages. The static AUDIT list is shared by
 * all tests; it is filled by an appender on the audit logger, and tests clear it right before the
 * calls they count. Tests that swap live beans or platform settings (invoker, executor,
 * environment, anonymous context) put the originals back in finally blocks, so later tests still
 * run against the application's own configuration.
 */
package com.ralnoro.web.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.svcs.authentication.client.AuthenticationService;
import com.ralnoro.svcs.authentication.client.SecurityContext;
import com.ralnoro.web.services.audit.SuccessfulServiceInvocationExcludeResponseAdvice;
import com.ralnoro.web.services.dao.ConfigDAO;
import com.ralnoro.web.services.maker.ExecuteSPInterface;
import com.ralnoro.web.services.spring.endpoint.maker.DynamicAxiomEndpoint;
import com.ralnoro.web.services.spring.endpoint.maker.DynamicAxiomEndpointInvoker;
import com.ralnoro.web.services.spring.endpoint.maker.DynamicAxiomEndpointInvokerInterface;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;
import org.springframework.aop.framework.Advised;
import org.springframework.aop.aspectj.annotation.AspectJProxyFactory;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.context.support.FileSystemXmlApplicationContext;
import org.springframework.web.context.WebApplicationContext;

/**
 * Dynamic invocation of generated services and stored processes over HTTP SOAP 1.1 against the
 * running application: parameters, streams, attachments, settings, faults, audit, anonymous and
 * one-way execution.
 */
public class InvocationTest {

	/**
	 * Added to every operation element built by op, so payloads can use xsi:nil on their children.
	 */
	static final String XSI = "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"";
	/**
	 * Synchronized because the appender adds messages from whichever thread logs the audit event,
	 * not necessarily the test thread.
	 */
	static final List<String> AUDIT = Collections.synchronizedList(new ArrayList<String>());

	static {
		// Runs once per class load. Log4j hands events from child loggers up to this logger's
		// appenders, so everything logged under this category lands in AUDIT.
		Logger.getLogger("com.ralnoro.svcs.audit").addAppender(new AppenderSkeleton() {
			protected void append(LoggingEvent event) {
				// String.valueOf turns a null message into "null" instead of throwing.
				AUDIT.add(String.valueOf(event.getMessage()));
			}
			public void close() {
			}
			// No layout is needed because append reads the raw message, not formatted output.
			public boolean requiresLayout() {
				return false;
			}
		});
	}

	/** Makes a service of the given stored processes and sets its own properties (name, value, ...). */
	static String service(String name, String path, String... properties) throws Exception {
		// The service is made as the maker test's user. The status is checked before any property
		// is set, so a failed make fails here, not later.
		WebAppServer.Answer made = WebAppServer.soap("/services/WebServiceMaker", WebServiceMakerTest.USER,
				WebServiceMakerTest.make(name, null, null, path));
		assertEquals(made.text(), 200, made.status);
		// Properties come in name/value pairs. For example, ("AttachmentConformance", "swa") adds
		// one property. An odd count runs past the end of the array at properties[i + 1].
		for (int i = 0; i < properties.length; i += 2) {
			WebServiceMakerTest.registered(name).addProperty(properties[i], properties[i + 1]);
		}
		// The DAO is reloaded once, after all the properties are added.
		WebAppServer.rootContext().getBean("configDAO", ConfigDAO.class).reload();
		return "/services/" + name;
	}

	static String op(String name, String service, String content) {
		return "<t:" + name + " xmlns:t=\"http://tempuri.org/" + service + "\" " + XSI + ">" + content + "</t:" + name + ">";
	}

	/** A multipart/related request: the envelope as root part, the bytes as part bin@t. */
	static WebAppServer.Answer multipart(String path, boolean xop, String body, byte[] bytes) throws Exception {
		// A SOAP 1.1 envelope; the body text goes in unchanged.
		String envelope = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>"
				+ body + "</soapenv:Body></soapenv:Envelope>";
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The root part's Content-ID root@t matches the start parameter of the content type. With
		// xop it is declared application/xop+xml, so an xop:Include with href cid:bin@t can point
		// at the second part; without xop it is plain text/xml, as SwA expects.
		out.write(("--B\r\nContent-Type: " + (xop ? "application/xop+xml; charset=UTF-8; type=\"text/xml\"" : "text/xml; charset=UTF-8")
				+ "\r\nContent-ID: <root@t>\r\n\r\n" + envelope + "\r\n--B\r\nContent-Type: application/octet-stream\r\n"
				+ "Content-Transfer-Encoding: binary\r\nContent-ID: <bin@t>\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		// The payload goes in as raw binary, matching the part's Content-Transfer-Encoding.
		out.write(bytes);
		out.write("\r\n--B--\r\n".getBytes(StandardCharsets.UTF_8));
		// boundary=B must match the "--B" delimiters written above, and start must name the root
		// part's Content-ID.
		String type = xop ? "multipart/related; type=\"application/xop+xml\"; boundary=B; start=\"<root@t>\"; start-info=\"text/xml\""
				: "multipart/related; type=\"text/xml\"; boundary=B; start=\"<root@t>\"";
		// SOAP 1.1 over HTTP carries a SOAPAction header; an empty quoted value is sent.
		return WebAppServer.send("POST", path, type, out.toByteArray(), Collections.singletonMap("SOAPAction", "\"\""));
	}

	/** The bytes of the MIME part of a multipart answer with that content id. */
	static byte[] part(WebAppServer.Answer answer, String cid) {
		// The boundary is read from the answer's content type, with or without quotes, and
		// prefixed with "--" to form the delimiter.
		String boundary = "--" + group(answer.contentType, "boundary=\"?([^\";]+)");
		// ISO-8859-1 maps each byte to one char and back, so binary part bodies survive the string
		// round trip unchanged, which UTF-8 decoding would not guarantee.
		for (String part : new String(answer.body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
			// A part's headers end at its first blank line. start > 0 skips segments with no
			// headers, such as the "--\r\n" left after the closing delimiter, where indexOf gives
			// -1.
			int start = part.indexOf("\r\n\r\n");
			if (start > 0 && part.substring(0, start).contains("Content-ID: <" + cid + ">")) {
				// Skips the four bytes of CRLFCRLF, and drops the two-byte CRLF that comes before
				// the next delimiter and is not part of the body.
				return part.substring(start + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
			}
		}
		// Fails the test and shows the whole answer.
		throw new AssertionError("no part " + cid + " in " + answer.text());
	}

	/**
	 * Returns capture group 1 of the first match. If nothing matches, the assertion fails with the
	 * searched text as its message.
	 */
	static String group(String text, String regex) {
		Matcher m = Pattern.compile(regex).matcher(text);
		assertTrue(text, m.find());
		return m.group(1);
	}

	/**
	 * Takes the base64 text of the first _WEBOUT Value element and decodes it as UTF-8. The
	 * capture stops at the first '<', so only inline base64 values work here, not XOP or cid
	 * references.
	 */
	static String webout(WebAppServer.Answer answer) {
		return new String(Base64.getDecoder().decode(group(answer.text(), "_WEBOUT[^>]*><n:Value>([^<]+)<")), StandardCharsets.UTF_8);
	}

	/**
	 * Each byte is the low eight bits of i * 7; for example, i = 37 gives 259, stored as 3.
	 * Because 7 is odd, every run of 256 bytes holds each byte value once.
	 */
	static byte[] bytes(int n) {
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++) {
			b[i] = (byte) (i * 7);
		}
		return b;
	}

	/**
	 * Spring's FrameworkServlet publishes its context under this prefix plus the servlet name,
	 * here "services".
	 */
	static WebApplicationContext servicesContext() throws Exception {
		return (WebApplicationContext) WebAppServer.rootContext().getServletContext()
				.getAttribute("org.springframework.web.servlet.FrameworkServlet.CONTEXT.services");
	}

	/**
	 * The dynamicInvoker bean is an AOP proxy. Tests take its unadvised target so they can re-wrap
	 * it or replace its executor.
	 */
	static DynamicAxiomEndpointInvoker invokerTarget() throws Exception {
		return (DynamicAxiomEndpointInvoker) ((Advised) servicesContext().getBean("dynamicInvoker")).getTargetSource().getTarget();
	}

	@Test
	public void operationTakesParametersOfEveryPromptType() throws Exception {
		String url = service("InvAllTypes", "/Samples/Prompts/AllTypes");
		WebAppServer.Answer answer = WebAppServer.soap(url, "", op("AllTypes", "InvAllTypes", "<t:parameters>"
				+ "<t:str>s</t:str><t:strList><t:Item>a</t:Item><t:Item>b</t:Item></t:strList><t:int xsi:nil=\"true\"/>"
				+ "<t:intList><t:Item>1</t:Item><t:Item>2</t:Item></t:intList><t:num missing=\".A\"/><t:numList><t:Item>1.5</t:Item></t:numList>"
				+ "<t:ts>2020-01-02T03:04:05</t:ts><t:tsList><t:Item>2020-01-02T03:04:05Z</t:Item></t:tsList>"
				+ "<t:intRange><t:LowerBound>1</t:LowerBound><t:UpperBound>9</t:UpperBound></t:intRange>"
				+ "<t:numRange><t:LowerBound>0.5</t:LowerBound><t:UpperBound>2.5</t:UpperBound></t:numRange>"
				+ "<t:tsRange><t:LowerBound>2020-01-01T00:00:00</t:LowerBound><t:UpperBound>2020-12-31T00:00:00</t:UpperBound></t:tsRange>"
				+ "<t:strRange><t:LowerBound>a</t:LowerBound><t:UpperBound>z</t:UpperBound></t:strRange><t:bool>1</t:bool>"
				+ "<t:file>/f</t:file><t:dataSource>/ds</t:dataSource><t:library>/lib</t:library>"
				+ "<t:column><t:DataSourceItem><t:Path>/ds</t:Path><t:ItemName>c</t:ItemName></t:DataSourceItem></t:column>"
				+ "<t:olap><t:OlapMember><t:UniqueName>[m]</t:UniqueName><t:Label>M</t:Label></t:OlapMember></t:olap></t:parameters>"));
		assertEquals(answer.text(), 200, answer.status);
		// In the output parameters, a nil int comes back as "." and a bool sent as 1 comes back as
		// true.
		assertTrue(answer.text(), answer.text().contains("<n:AllTypesResult><n:Parameters><n:str description=\"The string given\">s</n:str>"
				+ "<n:int description=\"The integer given\">.</n:int><n:bool description=\"The yes or no given\">true</n:bool></n:Parameters>"));
		String variables = webout(answer);
		// Each entry is matched as the start of a variable element in the decoded _WEBOUT. List
		// items are numbered from 1 and get a _COUNT variable, ranges become _MIN and _MAX, and
		// column items join path and item name. A trailing "<" on timestamps checks that nothing
		// is appended to the value.
		for (String v : new String[] {"strList_COUNT\">2", "strList2\">b", "intList1\">1", "intList_COUNT\">2", "num\">.A",
				"numList1\">1.5", "ts\">2020-01-02T03:04:05<", "tsList1\">2020-01-02T03:04:05<", "intRange_MIN\">1", "intRange_MAX\">9",
				"numRange_MAX\">2.5", "tsRange_MIN\">2020-01-01T00:00:00<", "strRange_MAX\">z", "file\">/f", "dataSource1\">/ds",
				"library\">/lib", "column1\">/ds/c", "olap1\">[m]"}) {
			assertTrue(v + " in " + variables, variables.contains("<variable name=\"" + v));
		}
	}

	@Test
	public void packageCapableOperationAnswersItsResultPackage() throws Exception {
		String url = service("InvReport", "/Samples/Package/Report");
		WebAppServer.Answer answer = WebAppServer.soap(url, "", op("Report", "InvReport",
				"<t:parameters><t:title>T</t:title></t:parameters><t:streams><t:bin><t:Value>AAECAwQ=</t:Value></t:bin></t:streams>"));
		assertEquals(answer.text(), 200, answer.status);
		String text = answer.text();
		assertTrue(text, text.contains("<n:Parameters><n:title description=\"The title given\">T</n:title></n:Parameters><p:Package "));
		// variables.txt lists SYSCC and SYSMSG before the given parameter, each as name=value on
		// its own line.
		assertEquals("SYSCC=0\nSYSMSG=\ntitle=T\n", new String(Base64.getDecoder().decode(
				group(text, "<p:Entry type=\"TEXTFILE\"><p:Stream name=\"variables.txt\" contentType=\"text/plain\"><p:Value>([^<]+)<")), StandardCharsets.UTF_8));
		// The stream sent in the request comes back unchanged as a BINARYFILE entry of the
		// package.
		assertTrue(text, text.contains("<p:Entry type=\"BINARYFILE\"><p:Stream name=\"bin\" contentType=\"application/octet-stream\"><p:Value>AAECAwQ=</p:Value>"));
	}

	@Test
	public void storedProcessByPathTakesAPayloadInAnyNamespace() throws Exception {
		// Addressed by stored process path, with no made service. The response reuses the
		// request's namespace (urn:any here) under prefix n.
		WebAppServer.Answer answer = WebAppServer.soap("/services/storedProcesses/Samples/Echo", "",
				"<x:Echo xmlns:x=\"urn:any\"><x:parameters><x:text>hello</x:text><x:count>3</x:count></x:parameters></x:Echo>");
		assertEquals(answer.text(), 200, answer.status);
		assertTrue(answer.text(), answer.text().contains("<n:EchoResponse xmlns:n=\"urn:any\"><n:EchoResult><n:Parameters>"
				+ "<n:text description=\"The text given\">hello</n:text><n:count description=\"The number given\">3</n:count></n:Parameters>"
				+ "<n:Streams><n:_WEBOUT contentType=\"text/xml\"><n:Value><variables>"));
	}

	@Test
	public void streamsGoInlineOrAsMtomAndTablesComeBack() throws Exception {
		String url = service("InvCopy", "/Samples/Streams/Copy");
		WebAppServer.Answer inline = WebAppServer.soap(url, "", op("Copy", "InvCopy",
				"<t:streams><t:bin><t:Value>AAECAwQ=</t:Value></t:bin><t:doc><t:Value><a>x</a></t:Value></t:doc></t:streams>"
				+ "<t:sourceTables><t:data><t:ClientTable><t:Value><TABLE><ROW><C>1</C></ROW></TABLE></t:Value></t:ClientTable></t:data></t:sourceTables>"
				+ "<t:targetTables><t:data><t:ClientTable><t:Membername>ROW</t:Membername></t:ClientTable></t:data></t:targetTables>"));
		assertEquals(inline.text(), 200, inline.status);
		// Streams come back as sent, and the target table named by Membername ROW returns the rows
		// of the source table.
		assertTrue(inline.text(), inline.text().contains("<n:bin><n:Value>AAECAwQ=</n:Value></n:bin><n:doc><n:Value><a>x</a></n:Value></n:doc></n:Streams>"
				+ "<n:Tables><n:data><n:Value><TABLE><ROW><C>1</C></ROW></TABLE></n:Value></n:data></n:Tables>"));

		// A larger binary payload, sent as an MTOM attachment instead of inline base64.
		byte[] data = bytes(3000);
		WebAppServer.Answer mtom = multipart(url, true, op("Copy", "InvCopy", "<t:streams><t:bin contentType=\"application/x-test\"><t:Value>"
				+ "<xop:Include xmlns:xop=\"http://www.w3.org/2004/08/xop/include\" href=\"cid:bin@t\"/></t:Value></t:bin></t:streams>"), data);
		assertEquals(mtom.text(), 200, mtom.status);
		// MTOM in gives MTOM out: the response is multipart/related with an xop+xml root.
		assertTrue(mtom.contentType, mtom.contentType.startsWith("multipart/related") && mtom.contentType.contains("application/xop+xml"));
		// The response points at its own attachment by content id; that part's bytes must equal
		// the bytes sent.
		String cid = group(mtom.text(), "<n:bin contentType=\"application/x-test\"><n:Value><xop:Include [^>]*href=\"cid:([^\"]+)\"");
		assertArrayEquals(data, part(mtom, cid));

		// XML sent as escaped text reaches the stored process as XML
		WebAppServer.Answer escaped = WebAppServer.soap(url, "", op("Copy", "InvCopy", "<t:streams><t:doc><t:Value>&lt;a&gt;x&lt;/a&gt;</t:Value></t:doc></t:streams>"));
		assertTrue(escaped.text(), escaped.text().contains("<n:doc><n:Value><a>x</a></n:Value></n:doc>"));
	}

	@Test
	public void swaServiceTakesAndAnswersSoapWithAttachments() throws Exception {
		// The AttachmentConformance property set to swa switches this service to SOAP with
		// Attachments.
		String url = service("InvSwa", "/Samples/Streams/Copy", "AttachmentConformance", "swa");
		byte[] data = bytes(100);
		WebAppServer.Answer answer = multipart(url, false, op("Copy", "InvSwa",
				"<t:streams><t:bin><t:Value>cid:bin@t</t:Value></t:bin><t:doc><t:Value><a/></t:Value></t:doc></t:streams>"), data);
		assertEquals(answer.text(), 200, answer.status);
		assertTrue(answer.contentType, answer.contentType.startsWith("multipart/related") && answer.contentType.contains("type=\"text/xml\""));
		assertTrue(answer.text(), answer.text().contains("<n:doc><n:Value><a/></n:Value></n:doc>"));
		// In SwA, the stream value is a bare cid: reference to a MIME part, not an xop:Include.
		assertArrayEquals(data, part(answer, group(answer.text(), "<n:bin><n:Value>cid:([^<]+)<")));
		// _WEBOUT is returned as an attachment as well, not inline.
		assertTrue(new String(part(answer, group(answer.text(), "<n:_WEBOUT[^>]*><n:Value>cid:([^<]+)<")), StandardCharsets.UTF_8)
				.contains("<variables><variable name=\"SYSCC\">0</variable>"));
	}

	@Test
	public void aSysccOutsideTheAcceptedListIsAServerFault() throws Exception {
		// With AcceptSysccList "0, 4", SYSCC 4 succeeds, while SYSCC 8 is a server fault 3000
		// whose text carries the code and SYSMSG.
		String url = service("InvSyscc", "/Samples/Echo", "AcceptSysccList", "0, 4");
		assertEquals(200, WebAppServer.soap(url, "", op("Echo", "InvSyscc", "<t:parameters><t:SYSCC>4</t:SYSCC></t:parameters>")).status);
		WebAppServer.Answer answer = WebAppServer.soap(url, "", op("Echo", "InvSyscc",
				"<t:parameters><t:SYSCC>8</t:SYSCC><t:SYSMSG>disk full</t:SYSMSG></t:parameters>"));
		WebServiceMakerTest.assertFault(answer, "Server", 3000);
		assertTrue(answer.text(), answer.text().contains("SYSCC 8: disk full"));
	}

	@Test
	public void anonymousExecutionOffRefusesCallersWithoutCredentials() throws Exception {
		// With AnonymousExecution set to false, an empty token is a client fault 1000, while a
		// call with credentials succeeds.
		String url = service("InvNoAnon", "/Samples/Echo", "AnonymousExecution", "false");
		String echo = op("Echo", "InvNoAnon", "<t:parameters><t:text>hi</t:text></t:parameters>");
		WebServiceMakerTest.assertFault(WebAppServer.soap(url, "", echo), "Client", 1000);
		assertEquals(200, WebAppServer.soap(url, WebAppServer.token("biwsuser", "biwspass"), echo).status);
	}

	@Test
	public void anonymousCallsAreRefusedWhenTheAnonymousUserCannotSignIn() throws Exception {
		String url = service("InvAnonDown", "/Samples/Echo");
		PlatformServices platform = WebAppServer.rootContext().getBean(PlatformServices.class);
		AnonymousContext anonymous = platform.getAnonymousContext();
		Properties environment = platform.getEnvironmentProperties();
		// The copy leaves the original Properties object untouched, so the finally block can
		// restore it as it was.
		Properties wrongPassword = new Properties();
		wrongPassword.putAll(environment);
		wrongPassword.setProperty(Constants.PROPERTY_NAME_HOST_ANONYMOUS_PASSWORD, "wrong");
		platform.setEnvironmentProperties(wrongPassword);
		// The cached anonymous context is cleared so the call must sign the anonymous user on
		// again, with the wrong password.
		platform.setAnonymousContext(null);
		try {
			WebServiceMakerTest.assertFault(WebAppServer.soap(url, "", op("Echo", "InvAnonDown", "")), "Client", 1000);
		} finally {
			platform.setEnvironmentProperties(environment);
			platform.setAnonymousContext(anonymous);
		}
	}

	@Test
	public void aFailedSessionSetupSignsTheCallerOffAgain() throws Exception {
		PlatformServices running = WebAppServer.rootContext().getBean(PlatformServices.class);
		AuthenticationService authentication = (AuthenticationService) running.getAuthenticationService();
		// A separate PlatformServices shares the running authentication service and subject
		// provider, but has a converter that records the signed-on context and then fails.
		PlatformServices platform = new PlatformServices();
		platform.setAuthenticationService(authentication);
		platform.setSubjectProvider(running.getSubjectProvider());
		// An array so the lambda can hand the context back to the test.
		SecurityContext[] signedOn = new SecurityContext[1];
		platform.setContextConverter(remote -> {
			signedOn[0] = remote;
			throw new RemoteException("no local context");
		});
		try {
			new SecurityContextHelper(new Properties(), platform, false, "biwsuser", "biwspass", null);
			fail();
		} catch (WSException e) {
			assertTrue(e.getCause() instanceof RemoteException);
		}
		// The context signed on before the conversion failed must be logged off again. If the
		// converter was never reached, this checks null.
		assertFalse(authentication.isLoggedOn(signedOn[0]));
	}

	@Test
	public void dotnetModeTakesAndAnswersUnwrappedParameters() throws Exception {
		String url = service("InvDotnet", "/Samples/Echo");
		// dotnetMode=true takes parameters directly under the operation and answers them as
		// siblings of the result, with no Parameters wrapper.
		WebAppServer.Answer answer = WebAppServer.soap(url + "?dotnetMode=true", "", op("Echo", "InvDotnet", "<t:text>hi</t:text><t:count>3</t:count>"));
		assertEquals(answer.text(), 200, answer.status);
		assertTrue(answer.text(), answer.text().contains("<n:EchoResult><variables><variable name=\"SYSCC\">0</variable>"));
		assertTrue(answer.text(), answer.text().contains("</variables></n:EchoResult><n:count>3</n:count><n:text>hi</n:text></n:EchoResponse>"));
		assertFalse(answer.text(), answer.text().contains("Parameters"));
	}

	@Test
	public void badRequestsAreClientFaults() throws Exception {
		String url = service("InvFaults", "/Samples/Prompts/AllTypes");
		// Each case is a request and a fragment of its expected message. All must be client faults
		// 2000 whose faultstring names the service.
		String[][] cases = {
				{"<x:AllTypes xmlns:x=\"urn:wrong\"/>", "not in the namespace of the service"},
				{op("Nothing", "InvFaults", ""), "No stored process matches"},
				{op("AllTypes", "InvFaults", "<t:parameters><t:int>x</t:int></t:parameters>"), "\"int\" could not be parsed"},
				{op("AllTypes", "InvFaults", "<t:parameters><t:intRange><t:LowerBound>1</t:LowerBound></t:intRange></t:parameters>"), "\"intRange\" has no upper bound"},
				{op("AllTypes", "InvFaults", "<t:parameters><t:num missing=\"zz\"/></t:parameters>"), "\"num\" names an unknown missing value"}};
		for (String[] c : cases) {
			WebAppServer.Answer answer = WebAppServer.soap(url, "", c[0]);
			WebServiceMakerTest.assertFault(answer, "Client", 2000);
			assertTrue(answer.text(), answer.text().contains("<faultstring xml:lang=\"en\">Client error in the service \"InvFaults\": "));
			assertTrue(answer.text(), answer.text().contains(c[1]));
		}
	}

	@Test
	public void eachCallWritesOneAuditRecord() throws Exception {
		String url = service("InvAudit", "/Samples/Streams/Copy");
		// Cleared right before the call, so only this call's records are counted.
		AUDIT.clear();
		assertEquals(200, WebAppServer.soap(url, WebAppServer.token("biwsuser", "biwspass"), op("Copy", "InvAudit", "")).status);
		assertEquals(AUDIT.toString(), 1, AUDIT.size());
		assertTrue(AUDIT.get(0), AUDIT.get(0).matches("Audit\\[.*actionSucceeded=true, sessionId=\\S+, userId=biwsuser, .*entries=\\{ServiceName=InvAudit; "
				+ "Request=<t:Copy .*; Response=<n:CopyResponse .*</n:CopyResponse>\\}\\]"));

		AUDIT.clear();
		// Escaped text that is not well-formed XML makes the stream fail with a 500, which must
		// still write exactly one audit record, a failure naming the exception and root cause.
		WebAppServer.Answer failed = WebAppServer.soap(url, "", op("Copy", "InvAudit", "<t:streams><t:doc><t:Value>&lt;broken</t:Value></t:doc></t:streams>"));
		assertEquals(failed.text(), 500, failed.status);
		assertEquals(AUDIT.toString(), 1, AUDIT.size());
		assertTrue(AUDIT.get(0), AUDIT.get(0).matches("Audit\\[.*actionSucceeded=false, .*entries=\\{ServiceName=InvAudit; Request=<t:Copy .*; "
				+ "Exception=com.ralnoro.web.services.WSException: .*; Root cause=\\S+: .*\\}\\]"));
	}

	@Test
	public void excludeResponseAdviceAuditsWithoutTheResponse() throws Exception {
		String url = service("InvAuditLean", "/Samples/Echo");
		DynamicAxiomEndpoint endpoint = servicesContext().getBean(DynamicAxiomEndpoint.class);
		// Wraps the plain invoker target with the exclude-response advice and installs it on the
		// endpoint for one call.
		AspectJProxyFactory factory = new AspectJProxyFactory(invokerTarget());
		factory.addAspect(new SuccessfulServiceInvocationExcludeResponseAdvice());
		endpoint.setInvoker(factory.<DynamicAxiomEndpointInvokerInterface>getProxy());
		try {
			AUDIT.clear();
			assertEquals(200, WebAppServer.soap(url, "", op("Echo", "InvAuditLean", "")).status);
		} finally {
			// Puts the application's own invoker proxy back, even when the call fails.
			endpoint.setInvoker(servicesContext().getBean("dynamicInvoker", DynamicAxiomEndpointInvokerInterface.class));
		}
		assertEquals(AUDIT.toString(), 1, AUDIT.size());
		// [^;]* after Request rules out any "; Response=" entry in the record.
		assertTrue(AUDIT.get(0), AUDIT.get(0).matches("Audit\\[.*actionSucceeded=true, .*entries=\\{ServiceName=InvAuditLean; Request=<t:Echo [^;]*\\}\\]"));
	}

	@Test
	public void callsWithoutCredentialsRunAsTheAnonymousUser() throws Exception {
		String url = service("InvAnon", "/Samples/Echo");
		DynamicAxiomEndpointInvoker invoker = invokerTarget();
		ExecuteSPInterface executor = WebAppServer.rootContext().getBean("executor", ExecuteSPInterface.class);
		Object[] seen = new Object[2];
		// The proxy records the remote context id and local session from the fifth argument, the
		// SecurityContextHelper, then delegates to the real executor.
		invoker.setExecutor((ExecuteSPInterface) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ExecuteSPInterface.class}, (proxy, method, args) -> {
			SecurityContextHelper helper = (SecurityContextHelper) args[4];
			seen[0] = helper.getRemoteSecurityContext().getId();
			seen[1] = helper.getLocalSessionContext();
			try {
				return method.invoke(executor, args);
			} catch (InvocationTargetException e) {
				// Rethrows the executor's own exception rather than the reflection wrapper, so
				// faults reach the caller unchanged.
				throw e.getCause();
			}
		}));
		try {
			assertEquals(200, WebAppServer.soap(url, "", op("Echo", "InvAnon", "")).status);
		} finally {
			invoker.setExecutor(executor);
		}
		assertEquals("anonymous", seen[0]);
		// Anonymous calls must reuse the platform's shared anonymous local session, not a new one.
		assertSame(WebAppServer.rootContext().getBean(PlatformServices.class).getAnonymousContext().getLocalSessionContext(), seen[1]);
	}

	@Test
	public void theAnonymousSessionIsDestroyedOnShutdown() throws Exception {
		// Created without refreshing, so a bean factory post-processor can be added before the
		// beans are built.
		FileSystemXmlApplicationContext context = new FileSystemXmlApplicationContext(new String[] {"src/main/webapp/WEB-INF/applicationContext.xml"}, false);
		// Leaves the running application's JMX beans alone.
		context.addBeanFactoryPostProcessor(factory -> ((BeanDefinitionRegistry) factory).removeBeanDefinition("mbeanExporter"));
		context.refresh();
		SessionContextInterface session = context.getBean(PlatformServices.class).getAnonymousContext().getLocalSessionContext();
		assertFalse(session.isDestroyed());
		// Closing the context must destroy the anonymous session it created.
		context.close();
		assertTrue(session.isDestroyed());
	}

	@Test
	public void oneWayStoredProcessAnswersAnEmptyResult() throws Exception {
		String url = service("InvNotify", "/Samples/Jobs/Notify");
		WebAppServer.Answer answer = WebAppServer.soap(url, "", op("Notify", "InvNotify", "<t:parameters><t:message>m</t:message></t:parameters>"));
		assertEquals(answer.text(), 200, answer.status);
		// A one-way stored process answers an empty result element.
		assertTrue(answer.text(), answer.text().contains("<soapenv:Body><n:NotifyResponse xmlns:n=\"http://tempuri.org/InvNotify\"><n:NotifyResult/></n:NotifyResponse></soapenv:Body>"));
	}
}
