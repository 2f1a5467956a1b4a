/*
 * Exercises the over-the-air download servlets end to end through the embedded test server. layOut
 * writes small files whose content is their own relative path, so each response body names the
 * file that was served. Requests go through the as helper, which sets the User-Agent and an
 * optional Accept header. The tests then check body, content type, status and the access log line
 * of the detection, descriptor, archive, package and bundle endpoints. A log4j appender on the
 * root logger collects rendered messages into a shared list that logged polls. cleanUp removes the
 * appender and the folders and files written.
 */
package com.solvavo.middleware.application.download;

import static com.solvavo.middleware.WebAppServer.request;
import static com.solvavo.middleware.WebAppServer.start;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solvavo.middleware.WebAppServer.Reply;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The over-the-air servlets under /ota/ over HTTP, on the application folders otatest (with a
 * landing page) and otatest2 (without) laid out under richclient.deploy, and on development
 * bundles under the DevKBF path.
 */
public class OtaDownloadTest {

	/**
	 * An agent that detection maps to device ID nokia6300 and model 6300, as the landing page
	 * assertions show.
	 */
	private static final String NOKIA = "Nokia6300/2.0 (04.20) Profile/MIDP-2.0 Configuration/CLDC-1.1";
	/**
	 * An agent that detection does not recognise, so it gets the device-not-found page or the
	 * generic routes.
	 */
	private static final String UNKNOWN = "Unknown/1.0";
	/**
	 * The servlets read these folders directly, so both paths must be the ones the test server is
	 * configured to serve.
	 */
	private static final File APPS = new File("target/home/richclient");
	private static final File DEV = new File("target/home/devkbf");
	/**
	 * Each is written with its own path as content and deleted one by one in cleanUp, because the
	 * dev folder itself is not removed.
	 */
	private static final String[] DEV_FILES = { "kbf/konyapp-debug.kbf", "kbf/konyappandroid-debug.kbf",
			"konywindows8.zip" };
	/**
	 * Server threads append through the appender while logged iterates and removes on the test
	 * thread, which a copy-on-write list allows without ConcurrentModificationException.
	 */
	private static final List<String> log = new CopyOnWriteArrayList<String>();
	/**
	 * Keeps only the rendered message text, which is what logged matches by prefix.
	 */
	private static final AppenderSkeleton capture = new AppenderSkeleton() {
		protected void append(LoggingEvent event) {
			log.add(event.getRenderedMessage());
		}

		public void close() {
		}

		public boolean requiresLayout() {
			return false;
		}
	};

	@BeforeClass
	public static void layOut() throws Exception {
		// Each file's content is its own relative path in UTF-8, so a body such as
		// j2me/nokia/otatest.jad identifies the chosen file directly.
		String[] files = { "j2me/midp1/otatest.jad", "j2me/midp1/uotatest.jad", "j2me/midp2/otatest.jad",
				"j2me/midp2/uotatest.jad", "j2me/midp2/otatest-stylus.jad", "j2me/midp2/uotatest-stylus.jad",
				"j2me/nokia/otatest.jad", "j2me/nokia/uotatest.jad", "j2me/nokia/otatest.jar",
				"j2me/midp2/otatest.jar", "blackberry/otatest.jad", "blackberry/otatest-tw.jad",
				"blackberry/large-otatest.jad", "blackberry/storm-otatest.jad", "blackberry/small-otatest.jad",
				"blackberry41/otatest-41.jad", "blackberry/otatest-1.cod", "android/luavmandroid.apk",
				"windows/prof/konyapi.cab", "prof/konyapi.cab", "windows/windows7/WP7.xap", "kbf/konyappiphone.kbf",
				"kbf/konyappiphone.KAR", "kbf/konyappipad.kbf", "kbf/konyappipad.KAR", "kbf/konyappwin.kbf",
				"kbf/konyappbb.kbf", "kbf/konyappandroid.kbf" };
		for (String f : files) {
			write(new File(APPS, "otatest/" + f), f.getBytes("UTF-8"));
		}
		// The default bundle is 600000 patterned bytes. It is large enough that the chunked
		// download takes three pieces, and it is also what an unknown kbf type returns.
		write(new File(APPS, "otatest/kbf/konyapp.kbf"), bytes(600000));
		// kbfVersionCheck compares cav and cpv against this app version 1.2.3, platform 5.0 and
		// build 12.
		write(new File(APPS, "otatest/version/app.properties"),
				"app.version=1.2.3\nplatform.version=5.0\nbuild=12\n".getBytes("UTF-8"));
		// The template carries the %model%, %manufacturer% and %url% markers. The expected body
		// has no newline between the two elements, so the server drops it.
		write(new File(APPS, "otatest/landingpage/device-found.html"),
				"<p>%model% by %manufacturer%</p>\n<a href=\"%url%\">get</a>".getBytes("UTF-8"));
		write(new File(APPS, "otatest/landingpage/device-found.wml"),
				"<wml><card><a href=\"%url%\">%model%</a></card></wml>".getBytes("UTF-8"));
		// Markers only, so the device-not-found reply is just one download link per platform
		// separated by spaces.
		write(new File(APPS, "otatest/landingpage/device-not-found.html"),
				"%gj2me% %nokia% %bb% %android% %windowsp%".getBytes("UTF-8"));
		// otatest2 gets no landingpage folder, so detection for it falls back to the built-in HTML
		// and WML pages.
		write(new File(APPS, "otatest2/blackberry/otatest2.jad"), "plain".getBytes("UTF-8"));
		for (String f : DEV_FILES) {
			write(new File(DEV, f), f.getBytes("UTF-8"));
		}
		// The development bundle is 300000 bytes, which the chunked test expects in two pieces.
		write(new File(DEV, "kbf/konyapp.kbf"), bytes(300000));
		Logger.getRootLogger().addAppender(capture);
	}

	@AfterClass
	public static void cleanUp() throws Exception {
		Logger.getRootLogger().removeAppender(capture);
		// otalater is created by kbfTypesAndFormats during the run, so it is removed here along
		// with the two prepared folders.
		FileUtils.deleteDirectory(new File(APPS, "otatest"));
		FileUtils.deleteDirectory(new File(APPS, "otatest2"));
		FileUtils.deleteDirectory(new File(APPS, "otalater"));
		for (String f : DEV_FILES) {
			new File(DEV, f).delete();
		}
		new File(DEV, "kbf/konyapp.kbf").delete();
	}

	private static void write(File file, byte[] content) throws Exception {
		// Creates the nested folders such as j2me/midp1 before writing.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content);
	}

	/**
	 * The pattern repeats every 251 bytes, for example b[250] is (byte) 250, b[251] is 0 and
	 * b[252] is 1. A dropped, repeated or reordered chunk therefore changes the array compared.
	 */
	private static byte[] bytes(int n) {
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++) {
			b[i] = (byte) (i % 251);
		}
		return b;
	}

	/**
	 * Sends a GET with the given User-Agent. A null accept leaves Accept out of the header map.
	 */
	private static Reply as(String agent, String accept, String path) throws Exception {
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("User-Agent", agent);
		if (accept != null) {
			headers.put("Accept", accept);
		}
		return request("GET", path, null, headers, null, null);
	}

	/** Waits for the log line that starts so; it is written after the body is sent. */
	private static String logged(String start) throws Exception {
		// Polls up to 100 times at 20 ms, about two seconds, because the line is logged after the
		// body is sent. The match is removed from the list, so a second call with the same prefix
		// needs a new request.
		for (int i = 0; i < 100; i++) {
			for (String line : log) {
				if (line.startsWith(start)) {
					log.remove(line);
					return line;
				}
			}
			Thread.sleep(20);
		}
		throw new AssertionError("No log line " + start + " in " + log);
	}

	@Test
	public void detectionFillsTheLandingPageOrForwardsToTheViews() throws Exception {
		// This is the link as the built-in pages print it, with &amp; escapes. The landing page
		// template receives the unescaped form.
		String link = "k.jad?appid=otatest&amp;type=nokia&amp;deviceid=nokia6300";
		Reply r = as(NOKIA, "text/html", "/ota/detect?appid=otatest");
		assertEquals("<p>6300 by Nokia</p><a href=\"" + link.replace("&amp;", "&") + "\">get</a>", r.body);
		// Lower-cased so the comparison ignores the case of the charset name.
		assertEquals("text/html;charset=iso-8859-1", r.header("Content-Type").toLowerCase());
		// HttpURLConnection always sends an Accept header, so the request without one goes raw.
		URL url = new URL(start() + "/ota/detect?appid=otatest");
		// A hand-written HTTP/1.0 request with no Accept header must get the same body as the
		// text/html request.
		try (Socket socket = new Socket(url.getHost(), url.getPort())) {
			socket.getOutputStream().write(("GET " + url.getFile() + " HTTP/1.0\r\nUser-Agent: " + NOKIA + "\r\n\r\n")
					.getBytes("UTF-8"));
			String reply = IOUtils.toString(socket.getInputStream(), "UTF-8");
			assertTrue(reply, reply.startsWith("HTTP/1.1 200") && reply.endsWith("\r\n\r\n" + r.body));
		}
		// A WML Accept selects device-found.wml instead of the HTML template.
		r = as(NOKIA, "text/vnd.wap.wml", "/ota/detect?appid=otatest");
		assertEquals("<wml><card><a href=\"" + link.replace("&amp;", "&") + "\">6300</a></card></wml>", r.body);
		assertTrue(r.header("Content-Type").startsWith("text/vnd.wap.wml"));

		// Each marker of device-not-found.html becomes one platform's link, in the order of the
		// markers.
		r = as(UNKNOWN, "text/html", "/ota/detect?appid=otatest");
		assertEquals("k.jad?appid=otatest&type=j&jd=midp2 k.jad?appid=otatest&type=nokia bb?appid=otatest&type=bb"
				+ " droid.apk?appid=otatest&type=android konyapp.cab?appid=otatest&type=win&p=prof", r.body);

		// Without templates the built-in page escapes the ampersands in the link and shows the
		// device ID text.
		r = as(NOKIA, "text/html", "/ota/detect?appid=otatest2");
		assertTrue(r.body, r.body.contains("<a href=\"k.jad?appid=otatest2&amp;type=nokia&amp;deviceid=nokia6300\">"
				+ "Click here to download the rich client. Device ID (3)</a>"));
		// This agent maps to type bbstorm and device bb9500 on the built-in WML card, which starts
		// with an XML declaration.
		r = as("BlackBerry9500/4.7.0.148 Profile/MIDP-2.0", "text/vnd.wap.wml", "/ota/detect?appid=otatest2");
		assertTrue(r.body, r.body.startsWith("<?xml") && r.body.contains("<card id=\"download\""));
		assertTrue(r.body, r.body.contains("href=\"bb?appid=otatest2&amp;type=bbstorm&amp;deviceid=bb9500\""));
		r = as(UNKNOWN, "text/html", "/ota/detect?appid=otatest2");
		assertTrue(r.body, r.body.contains("<p>Currently we are not supporting your device."));

		// %3C decodes to '<', which the error page must show escaped as &lt;.
		r = as(NOKIA, "text/html", "/ota/detect?appid=ota%3Cmissing");
		assertTrue(r.body, r.body.contains(
				"<p>Application with ID ota&lt;missing does not exist. Please make sure it is published"));
		// Without appid the page reports the missing parameter instead of looking up a folder.
		r = as(NOKIA, "text/html", "/ota/detect");
		assertTrue(r.body, r.body.contains("<p>No application id (appid) specified in the request.</p>"));
	}

	@Test
	public void jadFollowsTheTypeAndTheDevice() throws Exception {
		// Each pair is a query and the expected body. type picks nokia or j, jd picks midp1, midp2
		// or a stylus variant, and a u prefix picks the uotatest file. A deviceid appends a
		// Device-ID line and can switch the file: genericmidp2 moves midp2 to uotatest and
		// htctouchpro moves it to the stylus descriptor.
		String[][] cases = { { "type=nokia", "j2me/nokia/otatest.jad" },
				{ "type=unokia", "j2me/nokia/uotatest.jad" }, { "type=j&jd=midp1", "j2me/midp1/otatest.jad" },
				{ "type=j&jd=midp2", "j2me/midp2/otatest.jad" }, { "type=j&jd=midp2s", "j2me/midp2/otatest-stylus.jad" },
				{ "type=j&jd=umidp1", "j2me/midp1/uotatest.jad" }, { "type=j&jd=umidp2", "j2me/midp2/uotatest.jad" },
				{ "type=j&jd=umidp2s", "j2me/midp2/uotatest-stylus.jad" },
				{ "type=j&jd=midp2&deviceid=genericmidp2", "j2me/midp2/uotatest.jadDevice-ID: genericmidp2\n" },
				{ "type=j&jd=midp2&deviceid=htctouchpro", "j2me/midp2/otatest-stylus.jadDevice-ID: htctouchpro\n" },
				{ "type=j&jd=midp2s&deviceid=htctouchpro", "j2me/midp2/otatest-stylus.jadDevice-ID: htctouchpro\n" } };
		for (String[] c : cases) {
			Reply r = as(NOKIA, null, "/ota/k.jad?appid=otatest&" + c[0]);
			assertEquals(c[0], c[1], r.body);
			assertEquals("text/vnd.sun.j2me.app-descriptor", r.header("Content-Type"));
		}
		// For this device two MIDlet attribute lines are appended before Device-ID.
		Reply r = as(NOKIA, null, "/ota/k.jad?appid=otatest&type=nokia&deviceid=nokia6300");
		String body = "j2me/nokia/otatest.jad" + "Nokia-MIDlet-Category: Application\n"
				+ "Nokia-MIDlet-On-Screen-Keypad: no\nDevice-ID: nokia6300\n";
		assertEquals(body, r.body);
		// Content-Length must include the appended lines, not just the size of the file on disk.
		assertEquals(String.valueOf(body.length()), r.header("Content-Length"));
		// Clears earlier lines so that logged finds the line of this request.
		log.clear();
		as(NOKIA, null, "/ota/k.jad?appid=otatest&type=nokia&deviceid=nokia6300");
		// The access line holds platform, application, device and agent separated by pipes,
		// followed by the UA, TYPE and URL details, with the URL on the local address.
		assertTrue(logged("j2me|otatest|nokia6300|" + NOKIA + "|UA=" + NOKIA + "\nTYPE=nokia\n").contains(
				"URL=http://127.0.0.1:"));
	}

	@Test
	public void jarCarriesTheDeviceContentType() throws Exception {
		// The jar content type depends on the route: type nokia gets application/x-java-archive
		// and the generic midp2 route gets application/java-archive.
		Reply r = as(NOKIA, null, "/ota/k.jar?appid=otatest&type=nokia&deviceid=nokia6300");
		assertEquals("j2me/nokia/otatest.jar", r.body);
		assertEquals("application/x-java-archive", r.header("Content-Type"));
		logged("j2me|otatest|nokia6300|" + NOKIA + "|");
		r = as(UNKNOWN, null, "/ota/k.jar?appid=otatest&type=j&jd=midp2");
		assertEquals("j2me/midp2/otatest.jar", r.body);
		assertEquals("application/java-archive", r.header("Content-Type"));
	}

	@Test
	public void blackberryJadAndCod() throws Exception {
		// Each case is the appid part of the query and the expected body. otatest2 has only
		// otatest2.jad, which is served for bbsmall too. btype=true or device bb8700 switch to the
		// -tw descriptor.
		String[][] cases = { { "otatest&type=bb", "blackberry/otatest.jad" },
				{ "otatest&type=bb41", "blackberry41/otatest-41.jad" },
				{ "otatest&type=bblarge", "blackberry/large-otatest.jad" },
				{ "otatest&type=bbstorm", "blackberry/storm-otatest.jad" },
				{ "otatest&type=bbsmall", "blackberry/small-otatest.jad" }, { "otatest2&type=bbsmall", "plain" },
				{ "otatest&type=bb&btype=true", "blackberry/otatest-tw.jad" },
				{ "otatest&type=bblarge&deviceid=bb8700", "blackberry/otatest-tw.jad" } };
		for (String[] c : cases) {
			Reply r = as(UNKNOWN, null, "/ota/bb?appid=" + c[0]);
			assertEquals(c[0], c[1], r.body);
			assertEquals("text/vnd.sun.j2me.app-descriptor", r.header("Content-Type"));
		}
		// Only the last case, with deviceid bb8700, is expected to have left an access line with
		// that device.
		logged("blackberry|otatest|bb8700|" + UNKNOWN + "|");
		// $2d in the cod name decodes to '-', so otatest$2d1.cod is served from
		// blackberry/otatest-1.cod.
		Reply r = as(UNKNOWN, null, "/ota/cod?appid=otatest&cod=otatest$2d1.cod&deviceid=bb8700");
		assertEquals("blackberry/otatest-1.cod", r.body);
		assertEquals("application/vnd.rim.cod", r.header("Content-Type"));
		logged("blackberry|otatest|bb8700|" + UNKNOWN + "|");
	}

	@Test
	public void androidAndWindowsPackages() throws Exception {
		Reply r = as(UNKNOWN, null, "/ota/droid.apk?appid=otatest&type=android&deviceid=nexusone");
		assertEquals("android/luavmandroid.apk", r.body);
		assertEquals("application/vnd.android.package-archive", r.header("Content-Type"));
		logged("android|otatest|nexusone|" + UNKNOWN + "|");
		// p picks the subfolder under windows, and windows7 serves the xap package instead of a
		// cab.
		r = as(UNKNOWN, null, "/ota/konyapp.cab?appid=otatest&type=win&p=prof&deviceid=htctouchpro");
		assertEquals("windows/prof/konyapi.cab", r.body);
		assertEquals("application/cab", r.header("Content-Type"));
		logged("windows|otatest|htctouchpro|" + UNKNOWN + "|");
		r = as(UNKNOWN, null, "/ota/konyapp.cab?appid=otatest&type=win&p=windows7");
		assertEquals("windows/windows7/WP7.xap", r.body);
		assertEquals("application/xap", r.header("Content-Type"));
		// Without p nothing is served and the body is empty.
		assertEquals("", as(UNKNOWN, null, "/ota/konyapp.cab?appid=otatest&type=win").body);
		// otatest/prof/konyapi.cab, which the traversal would reach, is not served.
		r = as(UNKNOWN, null, "/ota/konyapp.cab?appid=otatest&type=win&p=..%2Fprof");
		// The reply is still status 200 with an empty body rather than an error status.
		assertEquals(200, r.status);
		assertEquals("", r.body);
	}

	@Test
	public void kbfTypesAndFormats() throws Exception {
		// format=KAR switches the extension from kbf to KAR, and an unknown type falls back to the
		// 600000-byte konyapp.kbf.
		String[][] cases = { { "iphone", "kbf/konyappiphone.kbf" }, { "iphone&format=KAR", "kbf/konyappiphone.KAR" },
				{ "ipad", "kbf/konyappipad.kbf" }, { "ipad&format=KAR", "kbf/konyappipad.KAR" },
				{ "win", "kbf/konyappwin.kbf" }, { "bb", "kbf/konyappbb.kbf" },
				{ "android", "kbf/konyappandroid.kbf" } };
		for (String[] c : cases) {
			assertEquals(c[0], c[1], as(UNKNOWN, null, "/ota/kbf?a=otatest&type=" + c[0]).body);
		}
		assertArrayEquals(bytes(600000), as(UNKNOWN, null, "/ota/kbf?a=otatest&type=other").bytes);
		// otalater gets 501 while it has no bundle. Writing one afterwards makes the next request
		// succeed, so a bundle published after startup is found.
		assertEquals(501, as(UNKNOWN, null, "/ota/kbf?a=otalater&type=iphone").status);
		write(new File(APPS, "otalater/kbf/konyappiphone.kbf"), "later".getBytes("UTF-8"));
		assertEquals("later", as(UNKNOWN, null, "/ota/kbf?a=otalater&type=iphone").body);
	}

	@Test
	public void kbfVersionCheck() throws Exception {
		// 123 and 5012 match app.properties and give 200. A different app version gives 506, a
		// different platform version gives 505, and a wrong cav without cpv still gives 506, as
		// does any cav for devkbf.
		assertEquals(200, as(UNKNOWN, null, "/ota/kbf?a=otatest&cav=123&cpv=5012").status);
		assertEquals(506, as(UNKNOWN, null, "/ota/kbf?a=otatest&cav=124&cpv=5012").status);
		assertEquals(505, as(UNKNOWN, null, "/ota/kbf?a=otatest&cav=123&cpv=5011").status);
		assertEquals(506, as(UNKNOWN, null, "/ota/kbf?a=otatest&cav=124").status);
		assertEquals(506, as(UNKNOWN, null, "/ota/devkbf?cav=1").status);
	}

	@Test
	public void chunkedDownloadsKeepTheirSession() throws Exception {
		// 600000 bytes come back in three pieces and 300000 bytes in two, each reassembled and
		// compared byte for byte.
		assertArrayEquals(bytes(600000), chunks("/ota/kbf?a=otatest&type=chunked", 600000, 3));
		assertArrayEquals(bytes(300000), chunks("/ota/devkbf?type=chunked", 300000, 2));
		// A download left midway does not feed another file requested in the same session.
		Map<String, String> session = Collections.singletonMap("Cookie",
				as(UNKNOWN, null, "/ota/kbf?a=otatest&type=chunked").header("Set-Cookie").split(";")[0]);
		// A different file requested in that session starts over with cs set to its full size, and
		// the interrupted kbf download starts over as well.
		assertEquals("300000", request("GET", "/ota/devkbf?type=chunked", null, session, null, null).header("cs"));
		assertEquals("600000", request("GET", "/ota/kbf?a=otatest&type=chunked", null, session, null, null).header("cs"));
	}

	/** Fetches a chunked download over one session, checking the cs, sid and more headers. */
	private static byte[] chunks(String path, int size, int pieces) throws Exception {
		// The first reply carries cs, the total size. Later replies are fetched with the session
		// cookie, must not repeat cs, and report more=true until the last one; with three pieces,
		// for example, more reads true, true, false.
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		Reply r = as(UNKNOWN, null, path);
		assertEquals(String.valueOf(size), r.header("cs"));
		String cookie = r.header("Set-Cookie").split(";")[0];
		// The cookie value may end in .node0, which the sid header lacks, so the suffix is
		// stripped before comparing.
		assertEquals("JSESSIONID=" + r.header("sid"), cookie.replaceAll("\\.node0$", ""));
		for (int i = 1;; i++) {
			all.write(r.bytes);
			assertEquals(String.valueOf(i < pieces), r.header("more"));
			if (i == pieces) {
				return all.toByteArray();
			}
			r = request("GET", path, null, Collections.singletonMap("Cookie", cookie), null, null);
			assertNull(r.header("cs"));
		}
	}

	@Test
	public void devKbfServesDevelopmentBundles() throws Exception {
		// debug=true picks the type's -debug bundle. An unknown type falls back to
		// konyapp-debug.kbf and windows8 serves the zip.
		Reply r = as(UNKNOWN, null, "/ota/devkbf?type=android&debug=true");
		assertEquals("kbf/konyappandroid-debug.kbf", r.body);
		assertEquals("application/kbf", r.header("Content-Type"));
		assertEquals("kbf/konyapp-debug.kbf", as(UNKNOWN, null, "/ota/devkbf?type=other&debug=true").body);
		assertEquals("konywindows8.zip", as(UNKNOWN, null, "/ota/devkbf?type=windows8&debug=true").body);
		// type=ipad without debug finds no development bundle and gives status 502.
		assertEquals(502, as(UNKNOWN, null, "/ota/devkbf?type=ipad").status);
	}

	@Test
	public void installNotificationIsLoggedWithItsBody() throws Exception {
		Map<String, String> headers = Collections.singletonMap("User-Agent", NOKIA);
		// The install report travels as the POST body. Both the event line and a line carrying the
		// message and the user agent must be logged.
		Reply r = request("POST", "/ota/notify?appid=otatest&action=install", null, headers, "text/plain",
				"900 Success".getBytes("UTF-8"));
		assertEquals(200, r.status);
		logged("JAR_INSTALLDELETE_EVENT_APPID_ID=otatest Action:install");
		logged("install Message: 900 Success user-agent: " + NOKIA);
	}
}
