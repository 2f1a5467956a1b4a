/*
 * Drives the application registry singleton through adding, updating and deleting one application.
 * Each step checks both the in-memory view and the XML file regtest.xml under registry.dir. The id
 * passed to each method, not the one inside the submitted XML, names the stored application and
 * its file.
 */
package com.solvavo.middleware.registry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solvavo.middleware.registry.impl.KonyApplicationRegistry;
import com.solvavo.middleware.registry.vo.Application;
import com.solvavo.middleware.utilities.ConfigUtility;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class KonyApplicationRegistryTest {

	/**
	 * A one-application document with a single sms-enabled service under code BAL; id and name are
	 * set per call.
	 */
	private static ByteArrayInputStream xml(String id, String name, String serviceId) throws Exception {
		return new ByteArrayInputStream(("<application id=\"" + id + "\" name=\"" + name + "\"><services>"
				+ "<service id=\"" + serviceId + "\" serviceType=\"httpConnector\" smsEnabled=\"true\" smsCode=\"BAL\"/>"
				+ "</services></application>").getBytes("UTF-8"));
	}

	@Test
	public void addsUpdatesAndDeletesAnApplicationInItsXmlFolder() throws Exception {
		KonyApplicationRegistry registry = KonyApplicationRegistry.getInstance();
		File file = new File(ConfigUtility.getProperty("registry.dir"), "regtest.xml");

		// The document says id other, yet the application is stored and looked up as regtest.
		registry.addApplication("regtest", xml("other", "Bank", "balance"));
		assertTrue(new String(Files.readAllBytes(file.toPath()), "UTF-8").contains("id=\"balance\""));
		Application app = registry.getApplication("regtest");
		assertEquals("Bank", app.getName());
		assertEquals("balance", app.getServices().getServiceArray()[0].getId());
		// getAllApplications maps each application id to its name.
		assertEquals("Bank", registry.getAllApplications().get("regtest"));

		// BNK is the SMS code passed with the update. It is written to the file and returned by
		// getSmsCode, and the service list is replaced by the new document's.
		registry.updateApplication("regtest", "BNK", xml("regtest", "Bank 2", "statement"));
		app = registry.getApplication("regtest");
		assertEquals("BNK", app.getSmsCode());
		assertEquals("statement", app.getServices().getServiceArray()[0].getId());
		assertTrue(new String(Files.readAllBytes(file.toPath()), "UTF-8").contains("smsCode=\"BNK\""));

		registry.deleteApplication("regtest");
		assertFalse(file.exists());
		assertNull(registry.getApplication("regtest"));
		assertFalse(registry.getAllApplications().containsKey("regtest"));
	}

	@Test
	public void anEmptyApplicationIsWrittenWithAnEmptyServicesElement() throws Exception {
		Application app = new Application();
		app.setId("empty");
		assertTrue(KonyApplicationRegistry.getInstance().getAppXML(app).contains("<services/>"));
	}

	@Test(expected = AppRegistryException.class)
	public void updatingAnUnknownApplicationFails() throws Exception {
		// The application was never added, so the update must throw AppRegistryException.
		KonyApplicationRegistry.getInstance().updateApplication("nosuchapp", null, xml("nosuchapp", "x", "s"));
	}
}
