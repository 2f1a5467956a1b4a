/*
 * Exercises the SMS channel end to end through the embedded web server's /sms page, and in a few
 * tests calls the helper classes directly. register starts a CalculatorServer on a free port and
 * deploys the calc sample with that port written into its document. It also adds smstest, whose
 * services cover a twelve-parameter input, a service whose connector fails to initialise, and a
 * service that is not sms-enabled and has a session output. unregister deletes both applications
 * and stops the server. The sms helper returns each reply screen found in pre elements, unescaped.
 */
package com.solvavo.middleware.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.example.calculator.Calculation;
import com.example.calculator.CalculatorServer;
import com.solvavo.middleware.WebAppServer;
import com.solvavo.middleware.connectors.soap.WSInput;
import com.solvavo.middleware.connectors.soap.WSOutput;
import com.solvavo.middleware.connectors.soap.WSUtil;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerRequestFactory;
import com.solvavo.middleware.dataobject.Dataset;
import com.solvavo.middleware.dataobject.Param;
import com.solvavo.middleware.dataobject.Record;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.ConnectorInitializationException;
import com.solvavo.middleware.processor.ServiceDelegator;
import com.solvavo.middleware.registry.AppRegistryException;
import com.solvavo.middleware.registry.IKonyAppRegistryRead;
import com.solvavo.middleware.registry.IKonyAppRegistryWrite;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.session.impl.SessionImpl;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.rpc.holders.DoubleWrapperHolder;
import javax.xml.rpc.holders.StringHolder;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The SMS channel over HTTP: the sample calculator application, registered with its WSDL at the
 * calculator stand-in started here, and a test application "smstest" without a WSDL.
 */
public class KonySMSDevTest {

	private static CalculatorServer calculator;

	private static String calc;

	@BeforeClass
	public static void register() throws Exception {
		calculator = new CalculatorServer();
		// Port 0 lets the system choose a free port, which replaces localhost:8089 in the calc
		// document.
		int port = calculator.start(0);
		calc = new String(Files.readAllBytes(Paths.get("target/home/samples/calc.xml")), "UTF-8")
				.replace("localhost:8089", "localhost:" + port);
		// Deploys calc through the multipart /registry upload and expects the deployment
		// confirmation text.
		String reply = WebAppServer.postMultipart("/registry", "admin", "appid", "calc", "app", calc.getBytes("UTF-8")).body;
		assertEquals("Application calc is deployed\n", reply);

		StringBuilder params = new StringBuilder();
		// Twelve request params p1 to p12 with SMS names parameter01 to parameter12, zero-padded
		// below 10, enough for the help text to need two screens.
		for (int i = 1; i <= 12; i++) {
			params.append("<param name=\"p" + i + "\" source=\"request\" smsName=\"parameter" + (i < 10 ? "0" : "") + i + "\"/>");
		}
		// The note service has no smsEnabled attribute, which rejectsInvalidRequests relies on.
		String smstest = "<application id=\"smstest\"><services>"
				+ "<service id=\"long\" serviceType=\"soapserviceConnector\" smsEnabled=\"true\" smsCode=\"LONG\">"
				+ "<serviceInput>" + params + "</serviceInput></service>"
				+ "<service id=\"nocfg\" serviceType=\"soapserviceConnector\" smsEnabled=\"true\" smsCode=\"NOCFG\"><serviceConfig>"
				+ "<configparam name=\"serviceName\" value=\"CalculatorService\"/><configparam name=\"portName\" value=\"Calculator\"/>"
				+ "<configparam name=\"operationName\" value=\"add\"/></serviceConfig></service>"
				+ "<service id=\"note\" serviceType=\"soapserviceConnector\" smsCode=\"NOTE\"><serviceOutput><param name=\"note\""
				+ " source=\"text\" target=\"session\" dataType=\"string\" targetDataType=\"java.lang.String\" smsName=\"Note\"/>"
				+ "</serviceOutput></service></services></application>";
		IKonyAppRegistryWrite.InstanceManager.getInstance().addApplication("smstest",
				new ByteArrayInputStream(smstest.getBytes("UTF-8")));
	}

	@AfterClass
	public static void unregister() throws Exception {
		IKonyAppRegistryWrite.InstanceManager.getInstance().deleteApplication("calc");
		IKonyAppRegistryWrite.InstanceManager.getInstance().deleteApplication("smstest");
		calculator.stop();
	}

	/** The reply screens of the SMS page. */
	private static List<String> sms(String from, String text) throws Exception {
		// from is left out when null, and the text is URL-encoded so that its spaces survive.
		String query = (from == null ? "" : "from=" + from + "&") + "text=" + URLEncoder.encode(text, "UTF-8");
		String body = WebAppServer.get("/sms?" + query, null).body;
		List<String> screens = new ArrayList<String>();
		Matcher m = Pattern.compile("<pre>(.*?)</pre>", Pattern.DOTALL).matcher(body);
		while (m.find()) {
			screens.add(StringEscapeUtils.unescapeHtml(m.group(1)));
		}
		// An empty list is accepted only when the page says No reply.
		if (screens.isEmpty()) {
			assertTrue(body, body.contains("No reply."));
		}
		return screens;
	}

	@Test
	public void callsTheSoapServiceAndKeepsThePhonesSession() throws Exception {
		// ADD takes two numbers and a label. Phone 5550601's session keeps the result 5.0 for the
		// next request.
		assertEquals(Arrays.asList("Result::5.0\nMsg::my first sum: 2.0 + 3.0 = 5.0\n"), sms("5550601", "calc ADD 2 3 my first sum"));
		// the result was kept in the phone's session, where MEM reads it
		assertEquals(Arrays.asList("Result::15.0\nMsg::more: 5.0 + 10.0 = 15.0\n"), sms("5550601", "calc mem 10 more"));
	}

	@Test
	public void rejectsInvalidRequests() throws Exception {
		// Each rejection in turn: missing phone number, empty or blank text, a service that is not
		// sms-enabled, an unknown application and an unknown service code.
		assertEquals(Arrays.asList("Please provide a valid phone no"), sms(null, "calc ADD 1 2 x"));
		assertEquals(Arrays.asList("Invalid Request"), sms("5550602", ""));
		assertEquals(Arrays.asList("Invalid Request"), sms("5550602", "   "));
		// a service that is not sms-enabled is not called by its code
		assertEquals(Arrays.asList("Invalid Request"), sms("5550602", "smstest NOTE"));
		assertEquals(Arrays.asList("Invalid Application Request"), sms("5550602", "nosuchapp ADD 1 2 x"));
		assertEquals(Arrays.asList("Invalid Request"), sms("5550602", "calc SUB 1 2 x"));
	}

	@Test
	public void tooFewValuesGiveTheHelpScreensSplitAt140Characters() throws Exception {
		// With too few values the reply is a help screen listing the expected words joined by
		// <SPACE>.
		assertEquals(Arrays.asList("Type calc<SPACE>ADD<SPACE>first<SPACE>second<SPACE>label"), sms("5550603", "calc ADD 2"));
		StringBuilder first = new StringBuilder("Type smstest<SPACE>LONG");
		StringBuilder second = new StringBuilder();
		// The first screen, Type smstest<SPACE>LONG, is 23 characters, and each <SPACE>parameterNN
		// adds 18. Six of them make 131 and a seventh would make 149, past 140, so the second
		// screen starts at parameter07.
		for (int i = 1; i <= 12; i++) {
			(i <= 6 ? first : second).append("<SPACE>parameter" + (i < 10 ? "0" : "") + i);
		}
		assertEquals(Arrays.asList(first.toString(), second.toString()), sms("5550603", "smstest LONG 1 2"));
	}

	@Test
	public void aLongFirstItemOrRecordGetsNoEmptyScreenBeforeIt() throws Exception {
		// A 150-character note is longer than one 140-character screen on its own. The result
		// param and the dataset record each give exactly one screen, with no empty screen before
		// either.
		char[] note = new char[150];
		Arrays.fill(note, 'x');
		Result result = new Result();
		result.setParam(new Param("note", new String(note), "string"));
		Record record = new Record();
		record.setParam(new Param("note", new String(note), "string"));
		Dataset rows = new Dataset("rows");
		rows.setRecord(record);
		result.setDataSet(rows);
		String screen = "Note::" + new String(note) + "\n";
		assertEquals(Arrays.asList(screen, screen), new SMSHelper().handleResponse("smstest", "note", result));
	}

	@Test
	public void aSoapFaultGivesThe8005Result() throws Exception {
		// The division by zero returns a SOAP fault, whose text becomes the Msg line.
		assertEquals(Arrays.asList("Msg::Server.userException java.lang.ArithmeticException: Division by zero\n"),
				sms("5550604", "calc DIV 1 0 oops"));
	}

	@Test
	public void aSessionValueThePhoneLacksGivesSessionExpired() throws Exception {
		// Phone 5550605 has no earlier result, so MEM finds nothing in its session.
		assertEquals(Arrays.asList("Msg::SESSION_EXPIRED\n"), sms("5550605", "calc MEM 1 x"));
	}

	private static Service service(String appId, String serviceId) throws Exception {
		for (Service service : IKonyAppRegistryRead.InstanceManager.getInstance().getApplication(appId).getServices().getService()) {
			if (service.getId().equals(serviceId)) {
				return service;
			}
		}
		throw new AssertionError(serviceId);
	}

	@Test
	public void aVoidOperationGetsAHolderPerOutputParam() throws Exception {
		// Runnable.run stands for a void operation. For calc's add service that gives one holder
		// per output param, two here, the first a DoubleWrapperHolder.
		List<Object> holders = new WSInput(null).prepareINOUTParams(service("calc", "add"), Runnable.class.getMethod("run"), "calc.Calculator");
		assertEquals(2, holders.size());
		assertTrue(holders.get(0) instanceof DoubleWrapperHolder);
		// createHolder builds a StringHolder from the type name String and the javax.xml.rpc
		// package prefix.
		assertTrue(WSUtil.createHolder("String", "javax.xml.rpc", getClass().getClassLoader()) instanceof StringHolder);
	}

	@Test
	public void aNullOutputValueIsStoredInTheSessionAsNull() throws Exception {
		DataControllerRequest request = DataControllerRequestFactory.newInstance(new HashMap());
		request.setSession(new SessionImpl());
		// The earlier value shows that a null output replaces it in the session rather than
		// leaving it in place.
		request.getSession().setAttribute("note", "earlier");
		new WSOutput().fillParams(new Result(), service("smstest", "note").getServiceOutput().getParams(), new Calculation(), request, null);
		assertNull(request.getSession().getAttribute("note"));
	}

	@Test
	public void proxyClassesThatDoNotCompileFailTheRegistration() throws Exception {
		// an application id that starts with a digit makes an invalid Java package name
		try {
			IKonyAppRegistryWrite.InstanceManager.getInstance().addApplication("2calc", new ByteArrayInputStream(calc.getBytes("UTF-8")));
			fail();
		} catch (AppRegistryException e) {
			// The message must name the generation failure, and finally deletes 2calc whether or
			// not anything was stored.
			assertTrue(e.getMessage(), e.getMessage().contains("cannot be generated"));
		} finally {
			IKonyAppRegistryWrite.InstanceManager.getInstance().deleteApplication("2calc");
		}
	}

	@Test
	public void aMissingMandatoryConfigParamIsAnInitializationError() throws Exception {
		final List<Throwable> failures = new ArrayList<Throwable>();
		// Collects the throwables that ServiceDelegator logs, since the SMS page itself shows no
		// reply for this failure.
		AppenderSkeleton appender = new AppenderSkeleton() {
			protected void append(LoggingEvent event) {
				if (event.getThrowableInformation() != null) {
					failures.add(event.getThrowableInformation().getThrowable());
				}
			}

			public void close() {
			}

			public boolean requiresLayout() {
				return false;
			}
		};
		Logger.getLogger(ServiceDelegator.class).addAppender(appender);
		try {
			assertEquals(new ArrayList<String>(), sms("5550606", "smstest NOCFG"));
		} finally {
			Logger.getLogger(ServiceDelegator.class).removeAppender(appender);
		}
		assertEquals(1, failures.size());
		// The cast makes any throwable other than ConnectorInitializationException fail the test.
		assertEquals("8001", ((ConnectorInitializationException) failures.get(0)).getCode());
	}
}
