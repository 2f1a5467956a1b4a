package com.solvavo.middleware.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.example.calculator.CalculatorServer;
import com.solvavo.middleware.WebAppServer;
import com.solvavo.middleware.exceptions.ConnectorInitializationException;
import com.solvavo.middleware.processor.ServiceDelegator;
import com.solvavo.middleware.registry.IKonyAppRegistryWrite;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

	@BeforeClass
	public static void register() throws Exception {
		calculator = new CalculatorServer();
		int port = calculator.start(0);
		String calc = new String(Files.readAllBytes(Paths.get("target/home/samples/calc.xml")), "UTF-8")
				.replace("localhost:8089", "localhost:" + port);
		String reply = WebAppServer.postMultipart("/registry", "admin", "appid", "calc", "app", calc.getBytes("UTF-8")).body;
		assertEquals("Application calc is deployed\n", reply);

		StringBuilder params = new StringBuilder();
		for (int i = 1; i <= 12; i++) {
			params.append("<param name=\"p" + i + "\" source=\"request\" smsName=\"parameter" + (i < 10 ? "0" : "") + i + "\"/>");
		}
		String smstest = "<application id=\"smstest\"><services>"
				+ "<service id=\"long\" serviceType=\"soapserviceConnector\" smsEnabled=\"true\" smsCode=\"LONG\">"
				+ "<serviceInput>" + params + "</serviceInput></service>"
				+ "<service id=\"nocfg\" serviceType=\"soapserviceConnector\" smsEnabled=\"true\" smsCode=\"NOCFG\"><serviceConfig>"
				+ "<configparam name=\"serviceName\" value=\"CalculatorService\"/><configparam name=\"portName\" value=\"Calculator\"/>"
				+ "<configparam name=\"operationName\" value=\"add\"/></serviceConfig></service></services></application>";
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
		String query = (from == null ? "" : "from=" + from + "&") + "text=" + URLEncoder.encode(text, "UTF-8");
		String body = WebAppServer.get("/sms?" + query, null).body;
		List<String> screens = new ArrayList<String>();
		Matcher m = Pattern.compile("<pre>(.*?)</pre>", Pattern.DOTALL).matcher(body);
		while (m.find()) {
			screens.add(StringEscapeUtils.unescapeHtml(m.group(1)));
		}
		if (screens.isEmpty()) {
			assertTrue(body, body.contains("No reply."));
		}
		return screens;
	}

	@Test
	public void callsTheSoapServiceAndKeepsThePhonesSession() throws Exception {
		assertEquals(Arrays.asList("Result::5.0\nMsg::my first sum: 2.0 + 3.0 = 5.0\n"), sms("5550601", "calc ADD 2 3 my first sum"));
		// the result was kept in the phone's session, where MEM reads it
		assertEquals(Arrays.asList("Result::15.0\nMsg::more: 5.0 + 10.0 = 15.0\n"), sms("5550601", "calc mem 10 more"));
	}

	@Test
	public void rejectsInvalidRequests() throws Exception {
		assertEquals(Arrays.asList("Please provide a valid phone no"), sms(null, "calc ADD 1 2 x"));
		assertEquals(Arrays.asList("Invalid Request"), sms("5550602", ""));
		assertEquals(Arrays.asList("Invalid Application Request"), sms("5550602", "nosuchapp ADD 1 2 x"));
		assertEquals(Arrays.asList("Invalid Request"), sms("5550602", "calc SUB 1 2 x"));
	}

	@Test
	public void tooFewValuesGiveTheHelpScreensSplitAt140Characters() throws Exception {
		assertEquals(Arrays.asList("Type calc<SPACE>ADD<SPACE>first<SPACE>second<SPACE>label"), sms("5550603", "calc ADD 2"));
		StringBuilder first = new StringBuilder("Type smstest<SPACE>LONG");
		StringBuilder second = new StringBuilder();
		for (int i = 1; i <= 12; i++) {
			(i <= 6 ? first : second).append("<SPACE>parameter" + (i < 10 ? "0" : "") + i);
		}
		assertEquals(Arrays.asList(first.toString(), second.toString()), sms("5550603", "smstest LONG 1 2"));
	}

	@Test
	public void aSoapFaultGivesThe8005Result() throws Exception {
		assertEquals(Arrays.asList("Msg::Server.userException java.lang.ArithmeticException: Division by zero\n"),
				sms("5550604", "calc DIV 1 0 oops"));
	}

	@Test
	public void aSessionValueThePhoneLacksGivesSessionExpired() throws Exception {
		assertEquals(Arrays.asList("Msg::SESSION_EXPIRED\n"), sms("5550605", "calc MEM 1 x"));
	}

	@Test
	public void aMissingMandatoryConfigParamIsAnInitializationError() throws Exception {
		final List<Throwable> failures = new ArrayList<Throwable>();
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
		assertEquals("8001", ((ConnectorInitializationException) failures.get(0)).getCode());
	}
}
