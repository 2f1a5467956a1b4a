/*
 * Runs the web application in an embedded Jetty server that is shared by every test in the JVM,
 * and gives the tests a small HTTP client. start boots the server once and returns its base URL;
 * request and its helpers call start first, so any test may send the first request. The client
 * reads back status, headers and body, and database opens a JDBC connection so tests can check the
 * rows the server wrote.
 */
package com.solvavo.middleware;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Base64;
import java.util.Map;

import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The web application in an embedded Jetty, set up as mvn jetty:run starts it, and a small HTTP
 * client for the tests.
 */
public class WebAppServer {

	/**
	 * Set once by start under the class lock and never cleared; later calls reuse the running
	 * server.
	 */
	private static Server server;

	private static String base;

	public static synchronized String start() throws Exception {
		if (server == null) {
			// Port 0 lets the system pick a free port, so parallel builds do not clash; the real
			// port is read back after start.
			server = new Server(0);
			// Basic authentication is checked against the realm file, so each user name that a
			// test passes must appear there.
			server.addBean(new HashLoginService("KonyUsers", "src/main/jetty/realm.properties"));
			WebAppContext context = new WebAppContext("src/main/webapp", "/middleware");
			// The test class path wins over the webapp's own jars, so the tests and the webapp
			// share the same classes and static state. This lets tests read the registry
			// in-process.
			context.setParentLoaderPriority(true);
			context.setConfigurationClasses(new String[] { "org.eclipse.jetty.webapp.WebInfConfiguration",
					"org.eclipse.jetty.webapp.WebXmlConfiguration", "org.eclipse.jetty.webapp.MetaInfConfiguration",
					"org.eclipse.jetty.webapp.FragmentConfiguration", "org.eclipse.jetty.plus.webapp.EnvConfiguration",
					"org.eclipse.jetty.plus.webapp.PlusConfiguration",
					"org.eclipse.jetty.annotations.AnnotationConfiguration",
					"org.eclipse.jetty.webapp.JettyWebXmlConfiguration" });
			// Only container jars whose names match apache-jsp are scanned, so the JSPs compile
			// without scanning the whole test class path.
			context.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern", ".*/apache-jsp-[^/]*\\.jar$");
			server.setHandler(context);
			server.start();
			// Built from the actual port once the server is up; getURI reports the bound port only
			// after start.
			base = "http://127.0.0.1:" + server.getURI().getPort() + "/middleware";
		}
		return base;
	}

	/** The reply of one request: status, headers and body. */
	public static class Reply {
		public int status;
		public String body;
		public byte[] bytes;
		public HttpURLConnection connection;

		public String header(String name) {
			return connection.getHeaderField(name);
		}
	}

	/**
	 * Sends one request and returns the whole reply. A null user sends no Authorization header,
	 * null headers adds none, and a null body sends no body and no Content-Type.
	 */
	public static Reply request(String method, String path, String user, Map<String, String> headers,
			String contentType, byte[] body) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(start() + path).openConnection();
		// Redirects are not followed, so a test can see a 302 and its Location header.
		con.setInstanceFollowRedirects(false);
		con.setRequestMethod(method);
		if (user != null) {
			// Basic credentials use the user name as both name and password, encoded as UTF-8
			// before Base64.
			con.setRequestProperty("Authorization",
					"Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes("UTF-8")));
		}
		if (headers != null) {
			for (Map.Entry<String, String> h : headers.entrySet()) {
				con.setRequestProperty(h.getKey(), h.getValue());
			}
		}
		if (body != null) {
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", contentType);
			OutputStream out = con.getOutputStream();
			out.write(body);
			out.close();
		}
		Reply reply = new Reply();
		reply.connection = con;
		reply.status = con.getResponseCode();
		// HttpURLConnection throws from getInputStream for statuses of 400 and up, so those bodies
		// come from the error stream, which may be null; a null stream leaves the body empty.
		InputStream in = reply.status < 400 ? con.getInputStream() : con.getErrorStream();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		if (in != null) {
			byte[] b = new byte[8192];
			// read returns -1 at end of stream, which ends the loop; the buffer is never empty, so
			// 0 does not occur.
			for (int n; (n = in.read(b)) > 0;) {
				buf.write(b, 0, n);
			}
			in.close();
		}
		reply.bytes = buf.toByteArray();
		reply.body = new String(reply.bytes, "UTF-8");
		return reply;
	}

	public static Reply get(String path, String user) throws Exception {
		return request("GET", path, user, null, null, null);
	}

	public static Reply postForm(String path, String user, String form) throws Exception {
		return request("POST", path, user, null, "application/x-www-form-urlencoded", form.getBytes("UTF-8"));
	}

	/** A multipart/form-data body: pairs of field name and value; a value of byte[] is sent as a file. */
	public static Reply postMultipart(String path, String user, Object... fields) throws Exception {
		// The boundary comes from nanoTime, so it is unlikely to appear inside the field data.
		String boundary = "----test" + System.nanoTime();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// fields must come in name and value pairs; an odd count fails at fields[i + 1].
		for (int i = 0; i < fields.length; i += 2) {
			out.write(("--" + boundary + "\r\n").getBytes("UTF-8"));
			if (fields[i + 1] instanceof byte[]) {
				// A byte[] value becomes a file part whose filename equals the field name, sent as
				// application/octet-stream.
				out.write(("Content-Disposition: form-data; name=\"" + fields[i] + "\"; filename=\"" + fields[i]
						+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
				out.write((byte[]) fields[i + 1]);
			} else {
				out.write(("Content-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n" + fields[i + 1])
						.getBytes("UTF-8"));
			}
			out.write("\r\n".getBytes("UTF-8"));
		}
		// The closing boundary, with two trailing dashes, ends the multipart body.
		out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
		return request("POST", path, user, null, "multipart/form-data; boundary=" + boundary, out.toByteArray());
	}

	public static Connection database(String name) throws Exception {
		// Opens a connection to the named database on the local server's default port; the caller
		// must close it.
		return DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/" + name, "root", "");
	}
}
