/*
 * Runs the .mwar deployment pipeline end to end against the in-process WebAppServer. Each test
 * builds an archive in memory with zip and mwar and sends it through direct, the console helpers
 * or a handler called directly. It then checks the step report in the reply, the files under
 * target/home, the app registry and cache, and the admin_audit table. Console calls share the
 * cookie field, so every console request carries the session the previous reply set. cleanUp runs
 * once after all tests and removes the APP_IDS registrations and their audit rows.
 */
package com.solvavo.middleware.admin.deployment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solvavo.middleware.WebAppServer;
import com.solvavo.middleware.WebAppServer.Reply;
import com.solvavo.middleware.admin.AppUploadhandler;
import com.solvavo.middleware.application.ApplicationUploadProxy;
import com.solvavo.middleware.common.AdminValidationListner;
import com.solvavo.middleware.common.Config;
import com.solvavo.middleware.common.MiddlewareValidationListener;
import com.solvavo.middleware.registry.IKonyAppRegistryRead;
import com.solvavo.middleware.registry.IKonyAppRegistryWrite;
import com.solvavo.middleware.registry.impl.KonyAppCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Collections;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.Test;

/**
 * The .mwar pipeline over HTTP: direct deploy, the console's upload and delete, and a rollback.
 */
public class DeploymentPipelineTest {

	/**
	 * file() and extracts() resolve every checked path under this folder, relative to the working
	 * directory, so the assertions hold only if the server writes its deploy, appstore and
	 * richclient output here.
	 */
	private static final String HOME = "target/home";

	/**
	 * cleanUp deletes exactly these ids from the registry and the audit table, so a registration
	 * under any other id outlives the run.
	 */
	private static final String[] APP_IDS = { "deptest", "deptestup", "deptestrb", "deptestdsl" };

	/** The session cookie of the console; BASIC sign-in renews the session id on every request. */
	private String cookie;

	/** A zip of name/content pairs (String or byte[]); a name ending in "/" is a folder. */
	static byte[] zip(Object... entries) throws Exception {
		// Entries are read as name/content pairs, so an odd number of arguments throws
		// ArrayIndexOutOfBoundsException on the last name.
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		ZipOutputStream out = new ZipOutputStream(buf);
		for (int i = 0; i < entries.length; i += 2) {
			out.putNextEntry(new ZipEntry((String) entries[i]));
			// A byte[] is written as is; any other content is cast to String and UTF-8 encoded, so
			// a content of another type throws ClassCastException. Folder entries pass "" and get
			// zero bytes.
			out.write(entries[i + 1] instanceof byte[] ? (byte[]) entries[i + 1]
					: ((String) entries[i + 1]).getBytes("UTF-8"));
			out.closeEntry();
		}
		// Closing writes the zip's central directory; taking the bytes before this would give an
		// archive that cannot be read.
		out.close();
		return buf.toByteArray();
	}

	/**
	 * A sample .mwar: wap and sms wars, the service definition, the DSLs (one in a folder) and, when
	 * asked, the rich client of version 1.0 (application.xml names it either way). Name/content
	 * pairs in replaced take the place of those entries.
	 */
	static byte[] mwar(String appId, boolean withRichClient, Object... replaced) throws Exception {
		// This one minimal war serves as both the wap and the sms war.
		byte[] war = zip("WEB-INF/", "", "WEB-INF/web.xml", "<web-app/>");
		// Folder entries are listed explicitly, and version/app.properties sets app.version=1.0. A
		// later upload archives this rich client under that version, and version/av1.0 is the
		// entry whose presence makes a second 1.0 upload be refused.
		byte[] rc = zip("android/", "", "android/" + appId + ".apk", "apk", "j2me/", "", "j2me/midp2/", "",
				"j2me/midp2/" + appId + ".jad", "jad", "blackberry/", "", "kbf/", "", "version/", "",
				"version/app.properties", "app.version=1.0\n", "version/av1.0", "");
		// application.xml names the rich client zip even when withRichClient is false.
		// aFailingStepRollsTheEarlierStepsBack relies on this to make RichClientDeploy fail.
		String appXml = "<application><appid>" + appId + "</appid><wap><servicedefxml>svcdef.xml</servicedefxml>"
				+ "<warfilename>" + appId + "wap.war</warfilename></wap><sms><warfilename>" + appId
				+ "sms.war</warfilename></sms><richclient><warfilename>" + appId
				+ "rc.zip</warfilename></richclient></application>";
		String svcDef = "<application id=\"" + appId + "\" name=\"Deploy test\"><services>"
				+ "<service id=\"balance\" serviceType=\"httpConnector\"/></services></application>";
		// The rich client pair must stay last, because the return statement drops the final two
		// elements to leave it out.
		Object[] entries = { "application.xml", appXml, "svcdef.xml", svcDef, appId + "wap.war", war,
				appId + "sms.war", war, appId + ".zip", zip("main.dsl", "dsl", "rules/", "", "rules/a.dsl", "rule"),
				appId + "rc.zip", rc };
		for (int i = 0; i < replaced.length; i += 2) {
			// indexOf finds the first entry equal to the name, and +1 selects its content. A name
			// that is not present gives -1 + 1 = 0, which overwrites the "application.xml" name
			// instead.
			entries[Arrays.asList(entries).indexOf(replaced[i]) + 1] = replaced[i + 1];
		}
		// The array has 12 elements; copying 10 of them removes appId + "rc.zip" and its zip,
		// while the other five entries stay.
		return zip(withRichClient ? entries : Arrays.copyOf(entries, entries.length - 2));
	}

	/**
	 * Signs in as publisher with no extra headers, puts appid and version unencoded in the query,
	 * and posts the mwar as the raw body.
	 */
	private static Reply direct(String appId, String version, boolean withRichClient, Object... replaced) throws Exception {
		return WebAppServer.request("POST", "/direct?appid=" + appId + "&version=" + version, "publisher", null,
				"application/octet-stream", mwar(appId, withRichClient, replaced));
	}

	/** Keeps the session cookie the reply sets. */
	private Reply keepCookie(Reply r) {
		// Only the part before the first ';' (name=value) is kept. A reply with no Set-Cookie
		// leaves the previous cookie in place.
		if (r.header("Set-Cookie") != null) {
			cookie = r.header("Set-Cookie").split(";")[0];
		}
		return r;
	}

	/** Sends a console request as admin with the session cookie. */
	private Reply console(String method, String path, String contentType, byte[] body) throws Exception {
		// Before any reply has set a cookie, the request goes out with no Cookie header.
		return keepCookie(WebAppServer.request(method, path, "admin",
				cookie == null ? null : Collections.singletonMap("Cookie", cookie), contentType, body));
	}

	/** The console page after a form post, which must redirect to it. */
	private String consoleAfter(Reply post) throws Exception {
		// The post's cookie is stored before the redirect is followed, so the GET of View.jsp runs
		// in the session that holds the report.
		keepCookie(post);
		assertEquals(302, post.status);
		assertTrue(post.header("Location").endsWith("/console/View.jsp"));
		return console("GET", "/console/View.jsp", null, null).body;
	}

	private static File file(String path) {
		return new File(HOME, path);
	}

	/** The app store extracts of the app, "extr-<appId>-<archive name>". */
	private static String[] extracts(String folder, String appId) {
		// list returns null when the folder does not exist; the empty array lets callers assert a
		// length of 0.
		String[] names = file(folder).list((dir, name) -> name.startsWith("extr-" + appId + "-"));
		return names == null ? new String[0] : names;
	}

	private static boolean audited(String actor, String action) throws Exception {
		// Both actor and action must match exactly; the test methods pass the action an operation
		// is expected to record.
		try (Connection con = WebAppServer.database("konyusers");
				PreparedStatement st = con.prepareStatement("select count(*) from admin_audit where actor = ? and action = ?")) {
			st.setString(1, actor);
			st.setString(2, action);
			ResultSet rs = st.executeQuery();
			// count(*) returns one row even when nothing matches, so next() is not checked.
			rs.next();
			return rs.getInt(1) > 0;
		}
	}

	/** Whether this process holds an archive (.mwar) open. */
	private static boolean archiveOpen() throws Exception {
		// Reads this process's descriptor links under /proc/self/fd. Where /proc does not exist,
		// listFiles returns null and the loop throws NullPointerException.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			if (Files.isSymbolicLink(fd.toPath()) && Files.readSymbolicLink(fd.toPath()).toString().endsWith(".mwar")) {
				return true;
			}
		}
		return false;
	}

	@AfterClass
	public static void cleanUp() throws Exception {
		for (String appId : APP_IDS) {
			IKonyAppRegistryWrite.InstanceManager.getInstance().deleteApplication(appId);
		}
		try (Connection con = WebAppServer.database("konyusers")) {
			// One statement is reused for each id. It matches an action equal to the id, as a
			// console delete records it, or upload_app_<id>_<version>, such as
			// upload_app_deptest_1.1. The backslashes keep each underscore literal on a database
			// whose LIKE escape is backslash.
			PreparedStatement st = con.prepareStatement("delete from admin_audit where action = ? or action like ?");
			for (String appId : APP_IDS) {
				st.setString(1, appId);
				st.setString(2, "upload\\_app\\_" + appId + "\\_%");
				st.executeUpdate();
			}
		}
	}

	@Test
	public void directDeployRunsTheUploadSequenceArchivesTheOldVersionAndRefusesAKnownOne() throws Exception {
		String appId = "deptest";
		// Removes a rich client left by an earlier run, so the first upload finds no previous
		// version to archive.
		FileUtils.deleteDirectory(file("richclient/" + appId));

		Reply r = direct(appId, "1.0", true);
		assertEquals(200, r.status);
		// The uploaded archive must no longer be held open once the request has returned.
		assertFalse(archiveOpen());
		// The last step is the only one matched by its fully qualified class name.
		for (String step : new String[] { "PrepareArchive", "DeployToAppServer", "RegisterApp", "RichClientDeploy",
				"StepScrapperDSLDeploy", StepUpdateDownloadRegistries.class.getName() }) {
			assertTrue(r.body, r.body.contains("Step: " + step + " success<BR/>"));
		}
		assertTrue(extracts("appstore", appId).length > 0);
		assertTrue(new File(file("appstore"), extracts("appstore", appId)[0] + "/application.xml").isFile());
		assertTrue(file("deploy/wap/" + appId + "wap.war").isFile());
		assertTrue(file("deploy/sms/" + appId + "sms.war").isFile());
		assertEquals("Deploy test", IKonyAppRegistryRead.InstanceManager.getInstance().getApplication(appId).getName());
		assertNotNull(KonyAppCache.getInstance().getAppConfig(appId));
		assertTrue(file("richclient/" + appId + "/publish.log").isFile());
		assertTrue(file("richclient/" + appId + "/j2me/midp2/" + appId + ".jad").isFile());
		assertTrue(file("genericscrapper/" + appId + "/main.dsl").isFile());
		assertTrue(file("genericscrapper/" + appId + "/rules/a.dsl").isFile());
		for (String platform : new String[] { "ANDROID", "BLACKBERRY" }) {
			String registry = new String(Files.readAllBytes(file("download-registries/" + platform + ".xml").toPath()), "UTF-8");
			assertTrue(registry, registry.contains("name=\"" + appId + "\""));
			assertTrue(file("download-registries/backup/" + platform + ".xml").isFile());
		}
		// The audit action joins the app id and the version from the query string.
		assertTrue(audited("publisher", "upload_app_" + appId + "_1.0"));

		// A second upload keeps the previous rich client under archive/<its app.version>.
		assertEquals(200, direct(appId, "1.1", true).status);
		// The 1.0 folder name comes from app.version in the rich client deployed by the first
		// upload, not from the 1.1 in the request.
		assertTrue(file("richclient/" + appId + "/archive/1.0/version/app.properties").isFile());

		// version/av1.0 exists now, so version 1.0 is refused before anything runs.
		r = direct(appId, "1.0", true);
		// The refusal returns status 505 with an empty body and no step report.
		assertEquals(505, r.status);
		assertEquals("", r.body);
	}

	@Test
	public void consoleUploadsThenDeletesAndAnUnknownAppChangesNothing() throws Exception {
		String appId = "deptestup";
		FileUtils.deleteDirectory(file("richclient/" + appId));

		String page = consoleAfter(WebAppServer.postMultipart("/admin?action=upload", "admin", appId + ".mwar",
				mwar(appId, true)));
		// A console upload reports WriteArchive, and the checks below find the .mwar itself stored
		// under appstore, rather than the extract folders that direct deploy is checked by.
		assertTrue(page, page.contains("Step: WriteArchive success<BR/>"));
		assertTrue(page, page.contains("Step: " + StepUpdateDownloadRegistries.class.getName() + " success<BR/>"));
		assertTrue(file("appstore/" + appId + ".mwar").isFile());
		assertTrue(file("deploy/wap/" + appId + "wap.war").isFile());
		assertNotNull(IKonyAppRegistryRead.InstanceManager.getInstance().getApplication(appId));

		// Deleting a name that is not registered must leave the uploaded app untouched and write
		// no audit row for that name.
		page = consoleAfter(console("POST", "/admin", "application/x-www-form-urlencoded",
				"action=delete&appName=deptestnone".getBytes("UTF-8")));
		assertNotNull(IKonyAppRegistryRead.InstanceManager.getInstance().getApplication(appId));
		assertFalse(audited("admin", "deptestnone"));

		page = consoleAfter(console("POST", "/admin", "application/x-www-form-urlencoded",
				("action=delete&appName=" + appId).getBytes("UTF-8")));
		for (String step : new String[] { "UnRegisterApp", "UnDeployFromAppServer", "RichClientUndeploy",
				"UnregisterFromAppStore" }) {
			assertTrue(page, page.contains("Step: " + step + " success<BR/>"));
		}
		assertNull(IKonyAppRegistryRead.InstanceManager.getInstance().getApplication(appId));
		assertFalse(file("deploy/wap/" + appId + "wap.war").exists());
		assertFalse(file("deploy/sms/" + appId + "sms.war").exists());
		assertFalse(file("richclient/" + appId).exists());
		// The rich client folder is gone, and a backUp entry whose name starts with the app id
		// followed by "1" exists.
		assertTrue(file("richclient/backUp").list((dir, name) -> name.startsWith(appId + "1")).length > 0);
		assertEquals(0, extracts("appstore", appId).length);
		// Extracts are moved into appstore/backUp, not deleted.
		assertTrue(extracts("appstore/backUp", appId).length > 0);
		assertFalse(file("appstore/" + appId + ".mwar").exists());
		assertTrue(audited("admin", appId));
	}

	@Test
	public void aRegionHomeLiesUnderTheWebInfHomeWhenTheHomePropertyIsUnset() throws Exception {
		WebAppServer.start();
		String home = System.getProperty("middleware.home");
		// Saves the static paths the listener overwrites; the finally block puts them back so
		// later tests keep the server's configuration.
		String[] saved = { AdminValidationListner.MIDDLEWARE_HOME, AdminValidationListner.MIDDLEWARE_PROPERTIES,
				AdminValidationListner.MIDDLEWARE_LOG4J_PROPERTIES, AdminValidationListner.ADMIN_DEPLOYMENT_CONFIG,
				MiddlewareValidationListener.getMIDDLEWARE_HOME(), MiddlewareValidationListener.getMIDDLEWARE_PROPERTIES() };
		// The stub answers "test" for getServerInfo, "/srv/mw/WEB-INF" for getRealPath and "eu"
		// for every getInitParameter, and null for anything else. The expected home is therefore
		// the real path + "/" + "eu".
		ServletContext context = (ServletContext) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ServletContext.class }, (proxy, method, args) -> method.getName().equals("getServerInfo") ? "test"
						: method.getName().equals("getRealPath") ? "/srv/mw/WEB-INF"
								: method.getName().equals("getInitParameter") ? "eu" : null);
		// With middleware.home cleared, contextInitialized has to build the home from the context,
		// which the assertion checks.
		System.clearProperty("middleware.home");
		try {
			new AdminValidationListner().contextInitialized(new ServletContextEvent(context));
			assertEquals("/srv/mw/WEB-INF/eu", MiddlewareValidationListener.getMIDDLEWARE_HOME());
		} finally {
			System.setProperty("middleware.home", home);
			AdminValidationListner.MIDDLEWARE_HOME = saved[0];
			AdminValidationListner.MIDDLEWARE_PROPERTIES = saved[1];
			AdminValidationListner.MIDDLEWARE_LOG4J_PROPERTIES = saved[2];
			AdminValidationListner.ADMIN_DEPLOYMENT_CONFIG = saved[3];
			MiddlewareValidationListener.setMIDDLEWARE_HOME(saved[4]);
			MiddlewareValidationListener.setMIDDLEWARE_PROPERTIES(saved[5]);
		}
	}

	@Test
	public void aFailedDslExtractionRollsBackToThePreviousDsls() throws Exception {
		String appId = "deptestdsl";
		// Both the rich client and the DSL backup folder are cleared, so the rollback can only
		// restore DSLs from this test's 1.0 deploy.
		FileUtils.deleteDirectory(file("richclient/" + appId));
		FileUtils.deleteDirectory(file("genericscrapper/backup/" + appId));
		assertEquals(200, direct(appId, "1.0", true).status);

		// The DSL zip of the next version breaks off: the step fails, and the rollback puts the
		// previous DSLs back.
		byte[] dsl = new byte[4096];
		// The seed fixes the bytes across runs. Random bytes barely compress, so half of the zip
		// cuts into main.dsl's data and extraction cannot complete.
		new Random(1).nextBytes(dsl);
		byte[] dsls = zip("main.dsl", dsl);
		// Only the DSL zip is replaced; every other entry of 1.1 matches the 1.0 archive.
		Reply r = direct(appId, "1.1", true, appId + ".zip", Arrays.copyOf(dsls, dsls.length / 2));
		assertTrue(r.body, r.body.contains("Step: StepScrapperDSLDeploy failed("));
		assertTrue(r.body, r.body.contains("Rollback Step: StepScrapperDSLDeploy success<BR/>"));
		// "dsl" is the main.dsl content of the 1.0 archive, so the rollback restored the old file.
		assertEquals("dsl", new String(Files.readAllBytes(file("genericscrapper/" + appId + "/main.dsl").toPath()), "UTF-8"));
		assertTrue(file("genericscrapper/" + appId + "/rules/a.dsl").isFile());
	}

	@Test
	public void aFailingStepRollsTheEarlierStepsBack() throws Exception {
		String appId = "deptestrb";
		// A service definition that does not parse fails RegisterApp; nothing is registered or cached.
		Reply r = direct(appId, "1.0", false, "svcdef.xml", "<application id=");
		assertTrue(r.body, r.body.contains("Step: RegisterApp failed("));
		assertNull(IKonyAppRegistryRead.InstanceManager.getInstance().getApplication(appId));
		assertNull(KonyAppCache.getInstance().getAppConfig(appId));

		// application.xml names a rich client that the archive lacks, so RichClientDeploy fails.
		r = direct(appId, "1.0", false);
		// The failure is reported in the body, while the status stays 200.
		assertEquals(200, r.status);
		assertTrue(r.body, r.body.contains("Step: RichClientDeploy failed(Message : Uploading RichClient returned failure..)"
				+ "<BR/>Start roll back...<BR/>"));
		// Only the presence of each rollback line is checked, not the order in which they appear.
		for (String step : new String[] { "RegisterApp", "DeployToAppServer", "PrepareArchive" }) {
			assertTrue(r.body, r.body.contains("Rollback Step: " + step + " success<BR/>"));
		}
		// StepScrapperDSLDeploy follows RichClientDeploy in the sequence, so it neither runs nor
		// is rolled back.
		assertFalse(r.body.contains("StepScrapperDSLDeploy"));
		assertNull(IKonyAppRegistryRead.InstanceManager.getInstance().getApplication(appId));
		assertFalse(file("deploy/wap/" + appId + "wap.war").exists());
		assertFalse(file("deploy/sms/" + appId + "sms.war").exists());
		assertEquals(0, extracts("appstore", appId).length);
	}

	@Test(expected = IOException.class)
	public void aNonArchiveUploadThatCannotBeMovedToTheDeployFolderFails() throws Exception {
		File war = file("upload/deptest.war");
		war.createNewFile();
		// Points deployDir at a folder that does not exist. The finally block restores it and
		// deletes the war even when the expected IOException is thrown.
		String deployDir = Config.getInstance().getParam("deployDir");
		Config.getInstance().setParam("deployDir", HOME + "/nosuchfolder/");
		try {
			// The test expects a plain .war that cannot be moved into deployDir to surface as an
			// IOException from this call.
			new AppUploadhandler().processUploadedFile(war, null, null);
		} finally {
			Config.getInstance().setParam("deployDir", deployDir);
			war.delete();
		}
	}

	@Test
	public void aRichClientWithoutFolderEntriesOrVersionIsUploadedTwice() throws Exception {
		File rc = file("upload/deptestrc.zip");
		// The package has no folder entries and no version/app.properties.
		FileUtils.writeByteArrayToFile(rc, zip("j2me/midp2/deptestrc.jad", "jad"));
		FileUtils.deleteDirectory(file("richclient/deptestrc"));
		ApplicationUploadProxy proxy = ApplicationUploadProxy.getInstance();
		assertTrue(proxy.uploadRichClientPackage(rc.getPath(), "deptestrc", "test"));
		// A second upload of the same package must also succeed.
		assertTrue(proxy.uploadRichClientPackage(rc.getPath(), "deptestrc", "test"));
		assertTrue(file("richclient/deptestrc/j2me/midp2/deptestrc.jad").isFile());
		// After two uploads, archive holds exactly one entry.
		assertEquals(1, file("richclient/deptestrc/archive").list().length);
		FileUtils.deleteDirectory(file("richclient/deptestrc"));
		rc.delete();
	}
}
