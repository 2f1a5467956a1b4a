/*
 * Drives the administrator endpoints over HTTP against one application registered from the sample
 * file before any test runs. The tests cover registry uploads, the redirect to the console, the
 * JSON tree and its references, per-node data, serving scanned files, registry JSON and editing a
 * service definition. The tests share that registered application and the server, and they check
 * the effects in process through the registry, on disk under target/home and in the audit table.
 */
package com.solvavo.middleware.admin;

import static com.solvavo.middleware.WebAppServer.get;
import static com.solvavo.middleware.WebAppServer.postForm;
import static com.solvavo.middleware.WebAppServer.postMultipart;
import static com.solvavo.middleware.WebAppServer.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solvavo.middleware.WebAppServer;
import com.solvavo.middleware.WebAppServer.Reply;
import com.solvavo.middleware.registry.IKonyAppRegistryRead;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Set;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.BeforeClass;
import org.junit.Test;

/** The admin data jobs over HTTP, signed in as the administrator, with the sample application. */
public class AdminJobsTest {

	/**
	 * The raw sample bytes, reused as the upload body and as the starting text for the edit test.
	 */
	private static byte[] sample;

	@BeforeClass
	public static void registerTheSample() throws Exception {
		sample = Files.readAllBytes(Paths.get("src/main/home/samples/bank.xml"));
		Reply reply = postMultipart("/registry", "admin", "appid", "adminbank", "file", sample);
		assertEquals("Application adminbank is deployed\n", reply.body);
	}

	@Test
	public void registryTakesTheRawBodyFormAndRefusesAMalformedFile() throws Exception {
		// The same sample is sent as a raw XML body, with appid in the query string instead of a
		// form field.
		Reply reply = request("POST", "/registry?appid=adminraw", "admin", null, "application/xml", sample);
		assertTrue(reply.body, reply.body.contains("is deployed"));
		// getAllApplications maps each application id to its name, so the sample's name appears
		// under the new id.
		assertEquals("Sample Bank", IKonyAppRegistryRead.InstanceManager.getInstance().getAllApplications().get("adminraw"));

		// A truncated document must be refused with the generic error text and must leave no
		// application under its id.
		reply = postMultipart("/registry", "admin", "appid", "adminbad", "file", "<application><services>".getBytes());
		assertEquals("Fatal Error Occured:  Please check with Sys admin", reply.body);
		assertEquals(null, IKonyAppRegistryRead.InstanceManager.getInstance().getApplication("adminbad"));
	}

	@Test
	public void adminRedirectsToTheConsoleWhichListsApplicationsAndServices() throws Exception {
		Reply reply = get("/admin", "admin");
		// /admin answers with a redirect, not the page itself; the client does not follow it, so
		// the status stays 302.
		assertEquals(302, reply.status);
		assertTrue(reply.header("Location").endsWith("/middleware/console/View.jsp"));
		String console = get("/console/View.jsp", "admin").body;
		// The console lists the registered id and both sample services, balance and rates.
		assertTrue(console.contains("adminbank"));
		assertTrue(console.contains("balance"));
		assertTrue(console.contains("rates"));
	}

	@Test
	public void treeItemsAreReferencedByKey() throws Exception {
		// The tree is JSON whose top-level items each carry a key; nested nodes point back to
		// items through _reference fields.
		JSONObject tree = JSONObject.fromObject(get("/admin?action=getData&type=tree", "admin").body);
		JSONArray items = tree.getJSONArray("items");
		Set<String> keys = new HashSet<String>();
		Set<String> references = new HashSet<String>();
		for (Object o : items) {
			JSONObject item = (JSONObject) o;
			keys.add(item.getString("key"));
			collectReferences(item, references);
		}
		assertTrue(keys.contains("adminbank"));
		assertTrue(references.contains("adminbank"));
		// Every reference found anywhere in the tree must name an existing top-level key, so no
		// branch points at a missing item.
		assertTrue(keys.containsAll(references));
		assertTrue(items.toString().contains("Applications"));
		assertTrue(items.toString().contains("balance"));
	}

	/**
	 * Walks objects and arrays depth first and gathers every _reference value; a _reference value
	 * is recorded and not searched further, and scalars are ignored.
	 */
	private static void collectReferences(Object node, Set<String> references) {
		if (node instanceof JSONObject) {
			JSONObject object = (JSONObject) node;
			for (Object key : object.keySet()) {
				if (key.equals("_reference")) {
					references.add(object.getString("_reference"));
				} else {
					collectReferences(object.get(key), references);
				}
			}
		} else if (node instanceof JSONArray) {
			for (Object o : (JSONArray) node) {
				collectReferences(o, references);
			}
		}
	}

	@Test
	public void nodeDataForApplicationServiceProcessorAndSequence() throws Exception {
		assertTrue(get("/admin?action=getData&type=application&key=adminbank", "admin").body.contains("id=\"rates\""));
		// A service node returns only that service's definition, so rates must not appear in the
		// balance output.
		String service = get("/admin?action=getData&type=service&key=adminbank.balance", "admin").body;
		assertTrue(service.contains("id=\"balance\"") && !service.contains("id=\"rates\""));
		assertTrue(get("/admin?action=getData&type=processor&key=ServiceDelegator", "admin").body
				.contains("soapserviceConnector"));
		assertTrue(get("/admin?action=getData&type=sequence&key=sms", "admin").body.contains("SMSMessageBuilder"));
		// An unknown processor name yields this fixed text rather than an error status.
		assertEquals("No config information available..",
				get("/admin?action=getData&type=processor&key=NoSuchProcessor", "admin").body);
	}

	@Test
	public void scannedFilesAreServedFromTheViewFolderOnly() throws Exception {
		// The files are written under the server's home folder in target/home; view is the only
		// folder that may be read.
		File view = new File("target/home/scannedfiles/view");
		view.mkdirs();
		Files.write(new File(view, "scan1.txt").toPath(), "scanned text".getBytes());
		Files.write(new File("target/home/scannedfiles/secret.txt").toPath(), "secret".getBytes());
		assertEquals("scanned text", get("/admin?action=getData&type=scanfile&key=scan1.txt", "admin").body);
		// A key that climbs out of view with ../ must not return the outer file and must give the
		// same not-found text as an unknown processor.
		Reply reply = get("/admin?action=getData&type=scanfile&key=../secret.txt", "admin");
		assertFalse(reply.body.contains("secret"));
		assertEquals("No config information available..", reply.body);
	}

	@Test
	public void registryDataAsJson() throws Exception {
		// Without appID the reply lists applications; with appID it lists that application's
		// services.
		String apps = get("/admin?action=getAppRegisteryData", "admin").body;
		assertTrue(apps, apps.contains("\"adminbank\""));
		String services = get("/admin?action=getAppRegisteryData&appID=adminbank", "admin").body;
		assertTrue(services, services.contains("\"balance\"") && services.contains("\"rates\""));
	}

	@Test
	public void editServiceDefinitionWholeAndOneServiceWithAudit() throws Exception {
		// The whole definition is replaced with the sample whose name is changed, and the registry
		// must then report the new name.
		String svcdef = new String(sample, "UTF-8").replace("Sample Bank\"", "Edited Bank\"");
		Reply reply = postForm("/admin", "admin",
				"action=editsvcdef&appid=adminbank&svcdef=" + URLEncoder.encode(svcdef, "UTF-8"));
		assertTrue(reply.body.contains("successfully updated"));
		assertEquals("Edited Bank", IKonyAppRegistryRead.InstanceManager.getInstance().getApplication("adminbank").getName());

		// A single service sent as data replaces only the service with the same id, here rates,
		// while the other services stay.
		String service = "<service id=\"rates\" serviceType=\"soapserviceConnector\" cachable=\"true\" cacheduration=\"42\" smsEnabled=\"false\"/>";
		reply = postForm("/admin", "admin", "action=editsvcdef&appid=adminbank&data=" + URLEncoder.encode(service, "UTF-8"));
		assertTrue(reply.body.contains("successfully updated"));
		// Index 1 is rates, the second service in the sample, so the new cacheduration of 42 must
		// show there and in the saved file.
		assertEquals(42, IKonyAppRegistryRead.InstanceManager.getInstance().getApplication("adminbank").getServices()
				.getServiceArray()[1].getCacheduration());
		assertTrue(new String(Files.readAllBytes(Paths.get("target/home/registry/adminbank.xml")), "UTF-8")
				.contains("cacheduration=\"42\""));

		// The edit must leave an audit row naming the signed-in user, the loopback address the
		// client used and a recent timestamp.
		Connection con = WebAppServer.database("konyusers");
		try {
			ResultSet rs = con.createStatement().executeQuery(
					"select actor, ipaddress, ts from admin_audit where action = 'edit_service_adminbank'");
			assertTrue(rs.next());
			assertEquals("admin", rs.getString(1));
			assertEquals("127.0.0.1", rs.getString(2));
			// The timestamp is stored as text in MM/dd/yy HH:mm:ss and is accepted if it is within
			// 60 seconds of now.
			long ts = new SimpleDateFormat("MM/dd/yy HH:mm:ss").parse(rs.getString(3)).getTime();
			assertTrue(rs.getString(3), Math.abs(System.currentTimeMillis() - ts) < 60000);
			// The audit rows are removed so a later run does not pass on a row left from an
			// earlier one.
			con.createStatement().executeUpdate("delete from admin_audit where action = 'edit_service_adminbank'");
		} finally {
			con.close();
		}
	}
}
