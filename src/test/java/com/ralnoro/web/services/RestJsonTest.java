package com.ralnoro.web.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralnoro.svcs.authentication.client.SecurityContextHolder;
import com.ralnoro.web.services.controller.JsonServiceController;

import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.context.WebApplicationContext;

/**
 * The REST (XML) and JSON front ends over HTTP against the running application, for stored
 * processes by path and for a generated service.
 */
public class RestJsonTest {

	/** The target namespace of a stored process's own WSDL (/services/storedProcesses/...?wsdl). */
	static final String SP_NS = "http://www.ralnoro.com/xml/namespace/biwebservices";
	static final String SALES_NS = "http://tempuri.org/RestSales";
	static final String REPORT_NS = "http://tempuri.org/RestReport";
	static final byte[] BYTES = {0, 1, 2, (byte) 0xff};
	static final String BIN = "<streams><bin contentType=\"image/png\"><Value>AAEC/w==</Value></bin></streams>";
	static final String ECHO_HI = "<parameters><text>hi</text><count>3</count></parameters>";

	@BeforeClass
	public static void makeServices() throws Exception {
		assertEquals(200, WebServiceMakerTest.makeService("RestSales").status);
		assertEquals(200, WebAppServer.soap("/services/WebServiceMaker", WebServiceMakerTest.USER,
				WebServiceMakerTest.make("RestReport", null, null, "/Samples/Package/Report")).status);
	}

	static String request(String operation, String namespace, String content) {
		return "<" + operation + " xmlns=\"" + namespace + "\">" + content + "</" + operation + ">";
	}

	static WebAppServer.Answer postXml(String path, String body) throws Exception {
		return WebAppServer.post(path, "text/xml", body.getBytes(StandardCharsets.UTF_8));
	}

	static WebAppServer.Answer postForm(String path, String form) throws Exception {
		return WebAppServer.post(path, "application/x-www-form-urlencoded", form.getBytes(StandardCharsets.UTF_8));
	}

	static void assertAnswer(WebAppServer.Answer answer, String contentType, String... parts) {
		assertEquals(answer.text(), 200, answer.status);
		assertTrue(answer.contentType, answer.contentType.startsWith(contentType));
		for (String part : parts) {
			assertTrue(answer.text(), answer.text().contains(part));
		}
	}

	@Test
	public void restPostOfAStoredProcessAnswersItsWholeResult() throws Exception {
		assertAnswer(postXml("/rest/storedProcesses/Samples/Echo", request("Echo", SP_NS, ECHO_HI)), "text/xml",
				"EchoResponse", ">hi</n:text>", ">3</n:count>", "<variable name=\"count\">3</variable>");
	}

	@Test
	public void restGetOfAStoredProcessRunsItWithoutInput() throws Exception {
		assertAnswer(WebAppServer.get("/rest/storedProcesses/Samples/Echo"), "text/xml",
				"EchoResponse", "_WEBOUT", "<variable name=\"SYSCC\">0</variable>");
	}

	@Test
	public void restPartsOfAStoredProcessResultAreServedByName() throws Exception {
		String echo = request("Echo", SP_NS, ECHO_HI);
		WebAppServer.Answer parameter = postXml("/rest/storedProcesses/Samples/Echo/parameters/text", echo);
		assertAnswer(parameter, "text/plain");
		assertEquals("hi", parameter.text());
		assertAnswer(postXml("/rest/storedProcesses/Samples/Echo/streams/_WEBOUT", echo), "text/xml",
				"<variable name=\"text\">hi</variable>");

		WebAppServer.Answer stream = postXml("/rest/storedProcesses/Samples/Streams/Copy/streams/bin", request("Copy", SP_NS, BIN));
		assertAnswer(stream, "image/png");
		assertArrayEquals(BYTES, stream.body);

		String report = request("Report", SP_NS, "<parameters><title>T</title></parameters>" + BIN);
		assertAnswer(postXml("/rest/storedProcesses/Samples/Package/Report/packages/0", report), "text/xml",
				"type=\"TEXTFILE\"", "name=\"variables.txt\"");
		WebAppServer.Answer entry = postXml("/rest/storedProcesses/Samples/Package/Report/packages/1", report);
		assertAnswer(entry, "image/png");
		assertArrayEquals(BYTES, entry.body);
	}

	@Test
	public void missingPartsAreNotFound() throws Exception {
		String echo = request("Echo", SP_NS, ECHO_HI);
		assertEquals(404, postXml("/rest/storedProcesses/Samples/Echo/streams/nothing", echo).status);
		assertEquals(404, postXml("/rest/storedProcesses/Samples/Echo/parameters/nothing", echo).status);
		assertEquals(404, WebAppServer.get("/rest/RestReport/Report/packages/1").status);
	}

	@Test
	public void restRunsAnOperationOfAGeneratedService() throws Exception {
		assertAnswer(WebAppServer.get("/rest/RestSales/Echo"), "application/xml",
				"EchoResponse xmlns:n=\"" + SALES_NS + "\"", "<variable name=\"SYSCC\">0</variable>");
		assertAnswer(postXml("/rest/RestSales", request("Echo", SALES_NS, ECHO_HI)), "application/xml",
				"EchoResponse", ">hi</n:text>", "<variable name=\"text\">hi</variable>");
	}

	@Test
	public void restPartsOfAGeneratedServiceResultAreServedByName() throws Exception {
		assertAnswer(WebAppServer.get("/rest/RestSales/Echo/streams/_WEBOUT"), "text/xml", "<variable name=\"SYSCC\">0</variable>");
		assertAnswer(WebAppServer.get("/rest/RestSales/Echo/parameters/text"), "text/plain");
		assertAnswer(WebAppServer.get("/rest/RestReport/Report/packages/0"), "text/xml", "type=\"TEXTFILE\"");

		WebAppServer.Answer parameter = postXml("/rest/RestSales/parameters/text", request("Echo", SALES_NS, ECHO_HI));
		assertAnswer(parameter, "text/plain");
		assertEquals("hi", parameter.text());
		WebAppServer.Answer stream = postXml("/rest/RestSales/streams/bin", request("Copy", SALES_NS, BIN));
		assertAnswer(stream, "image/png");
		assertArrayEquals(BYTES, stream.body);
		WebAppServer.Answer entry = postXml("/rest/RestReport/packages/1", request("Report", REPORT_NS, BIN));
		assertAnswer(entry, "image/png");
		assertArrayEquals(BYTES, entry.body);

		// a service that attaches with SOAP with attachments still takes inline data over REST
		InvocationTest.service("RestSwa", "/Samples/Streams/Copy", "AttachmentConformance", "swa");
		WebAppServer.Answer swa = postXml("/rest/RestSwa/streams/bin", request("Copy", "http://tempuri.org/RestSwa", BIN));
		assertAnswer(swa, "image/png");
		assertArrayEquals(BYTES, swa.body);
	}

	@Test
	public void jsonRunsTheStoredProcessWithFieldsTypedByItsPrompts() throws Exception {
		assertAnswer(WebAppServer.get("/json/storedProcesses/Samples/Echo"), "application/json",
				"\"outputParameters\":{\"text\":\"\",\"count\":\"\"}", "\"webout\":\"", "<variable name=\\\"SYSCC\\\">0</variable>");
		// count is an integer prompt, so "03" is passed as 3; text is a string prompt and stays as sent
		assertAnswer(postForm("/json/storedProcesses/Samples/Echo", "text=hi&count=03"), "application/json",
				"\"outputParameters\":{\"text\":\"hi\",\"count\":\"3\"}", "<variable name=\\\"text\\\">hi</variable>");
	}

	@Test
	public void failedJsonCallsLeaveNoSecurityContextOnTheThread() throws Exception {
		WebAppServer.Answer answer = postForm("/json/storedProcesses/Samples/Echo", "text=hi&count=three");
		assertTrue(answer.text(), answer.status >= 400);
		assertFalse(answer.text(), answer.text().contains("outputParameters"));

		// Each handler on this thread, as a worker thread runs it: a context left behind would be
		// taken by the next call on the thread.
		JsonServiceController json = ((WebApplicationContext) WebAppServer.rootContext().getServletContext()
				.getAttribute("org.springframework.web.servlet.FrameworkServlet.CONTEXT.mvc")).getBean(JsonServiceController.class);
		MultiValueMap<String, String> malformed = new LinkedMultiValueMap<String, String>();
		malformed.add("text", "hi");
		malformed.add("count", "three");
		List<Callable<Object>> failing = Arrays.asList(
				() -> json.executeStpWithMap(jsonRequest("/json/storedProcesses/Samples/Echo", "POST"), malformed),
				() -> json.executeStp(jsonRequest("/json/storedProcesses/Samples/Nothing", "GET")),
				() -> json.executeGenServiceWithMap("RestSales", "Echo", malformed),
				() -> json.executeGenService("RestSales", "Nothing"));
		for (Callable<Object> call : failing) {
			SecurityContextHolder.clear();
			try {
				call.call();
				fail();
			} catch (Exception e) {
				assertNull(e.toString(), SecurityContextHolder.getSecurityContext());
			}
		}
	}

	/** A request for the path, as the container hands it to the JSON handlers. */
	static HttpServletRequest jsonRequest(String path, String method) throws Exception {
		String url = WebAppServer.baseUrl() + path;
		return (HttpServletRequest) Proxy.newProxyInstance(RestJsonTest.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class},
				(proxy, m, args) -> switch (m.getName()) {
					case "getRequestURL" -> new StringBuffer(url);
					case "getRequestURI" -> path;
					case "getContextPath" -> "";
					case "getMethod" -> method;
					default -> null;
				});
	}

	@Test
	public void jsonRunsAnOperationOfAGeneratedService() throws Exception {
		assertAnswer(WebAppServer.get("/json/RestSales/Echo"), "application/json", "\"outputParameters\":{\"text\":\"\",\"count\":\"\"}");
		assertAnswer(postForm("/json/RestSales/Echo", "text=hi&count=3"), "application/json",
				"\"outputParameters\":{\"text\":\"hi\",\"count\":\"3\"}", "<variable name=\\\"count\\\">3</variable>");
	}

	@Test
	public void restCallsAreAuditedLikeSoapCalls() throws Exception {
		StringWriter records = new StringWriter();
		WriterAppender appender = new WriterAppender(new SimpleLayout(), records);
		Logger audit = Logger.getLogger("com.ralnoro.svcs.audit");
		audit.addAppender(appender);
		try {
			WebAppServer.get("/rest/RestSales/Echo");
			postXml("/rest/RestSales", request("Echo", SALES_NS, ECHO_HI));
			postXml("/rest/storedProcesses/Samples/Echo/parameters/text", request("Echo", SP_NS, ECHO_HI));
		}
		finally {
			audit.removeAppender(appender);
		}
		String log = records.toString();
		assertEquals(log, 3, log.split("actionSucceeded=true", -1).length - 1);
		assertEquals(log, 2, log.split("ServiceName=RestSales;", -1).length - 1);
		assertTrue(log, log.contains("ServiceName=/Samples/Echo;"));
	}
}
