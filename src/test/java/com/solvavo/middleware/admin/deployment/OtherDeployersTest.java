package com.solvavo.middleware.admin.deployment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solvavo.middleware.common.AdminValidationListner;
import com.solvavo.middleware.registry.vo.AppDeploymentConfig;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;

/**
 * The Tomcat and WebSphere deployers, as DeploymentConfig picks them from the wap-default
 * settings. The deployment config is read once, so each test sets those settings in the loaded
 * config, as deployment-config.properties would, and puts the file's values back afterwards.
 */
public class OtherDeployersTest {

	private Properties saved;

	private static Properties config() throws Exception {
		Field props = DeploymentConfig.class.getDeclaredField("props");
		props.setAccessible(true);
		return (Properties) props.get(DeploymentConfig.getInstance());
	}

	private IDeployer deployerFor(String type, String url) throws Exception {
		saved = (Properties) config().clone();
		config().setProperty("config.wap-default.type", type);
		config().setProperty("config.wap-default.deploy.URL", url);
		config().setProperty("config.wap-default.deploy.managerID", "deployer");
		config().setProperty("config.wap-default.deploy.managerPWD", "secret");
		return DeploymentConfig.getInstance().getDeployer("wap-default");
	}

	@After
	public void restoreConfig() throws Exception {
		if (saved != null) {
			config().clear();
			config().putAll(saved);
		}
	}

	/**
	 * Answers as a Tomcat manager's text API on the same host does: deploy reads the server-local
	 * war named by "war" (what DeployTask's localWar sends) unless the context exists, undeploy
	 * drops the context.
	 */
	private static void manager(HttpExchange ex, Map<String, byte[]> deployed, List<String> calls) throws Exception {
		String auth = "Basic " + Base64.getEncoder().encodeToString("deployer:secret".getBytes("UTF-8"));
		if (!auth.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
			ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"Tomcat Manager Application\"");
			ex.sendResponseHeaders(401, -1);
			return;
		}
		String command = ex.getRequestURI().getPath().substring("/manager/text".length());
		Map<String, String> params = new HashMap<String, String>();
		for (String param : ex.getRequestURI().getQuery().split("&")) {
			params.put(param.substring(0, param.indexOf('=')), param.substring(param.indexOf('=') + 1));
		}
		String path = params.get("path");
		calls.add(ex.getRequestMethod() + " " + command + " " + path);
		String answer;
		if (command.equals("/deploy") && deployed.containsKey(path)) {
			answer = "FAIL - Application already exists at path [" + path + "]";
		} else if (command.equals("/deploy") && params.get("war") != null && new File(params.get("war")).isFile()) {
			deployed.put(path, Files.readAllBytes(new File(params.get("war")).toPath()));
			answer = "OK - Deployed application at context path [" + path + "]";
		} else if (command.equals("/undeploy") && deployed.remove(path) != null) {
			answer = "OK - Undeployed application at context path [" + path + "]";
		} else {
			answer = "FAIL - No context exists named [" + path + "]";
		}
		byte[] body = (answer + "\n").getBytes("UTF-8");
		ex.getResponseHeaders().add("Content-Type", "text/plain;charset=utf-8");
		ex.sendResponseHeaders(200, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	@Test
	public void tomcatDeployerPutsTheWarToTheManagerAndUndeploysIt() throws Exception {
		Map<String, byte[]> deployed = new HashMap<String, byte[]>();
		List<String> calls = new ArrayList<String>();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/manager/text/", ex -> {
			try {
				manager(ex, deployed, calls);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		server.start();
		try {
			IDeployer deployer = deployerFor("tomcat",
					"http://127.0.0.1:" + server.getAddress().getPort() + "/manager/text");
			assertTrue(deployer instanceof TomcatDeployer);
			File war = new File("target/tcdeploy.war").getAbsoluteFile();
			byte[] bytes = DeploymentPipelineTest.zip("WEB-INF/web.xml", "<web-app/>");
			Files.write(war.toPath(), bytes);

			// The undeploy tried first fails, as the war was never deployed; deployment goes on.
			assertTrue(deployer.deploy(war, "wap-default"));
			assertArrayEquals(bytes, deployed.get("/tcdeploy"));
			assertTrue(deployer.unDeploy("tcdeploy.war", "wap-default"));
			assertFalse(deployed.containsKey("/tcdeploy"));
			assertEquals("[GET /undeploy /tcdeploy, GET /deploy /tcdeploy, GET /undeploy /tcdeploy]", calls.toString());

			// On Tomcat 7 a manager URL without /text gets it for the undeploy before a redeploy too.
			AdminValidationListner.setTomcat7Version(true);
			config().setProperty("config.wap-default.deploy.URL", "http://127.0.0.1:" + server.getAddress().getPort() + "/manager");
			assertTrue(deployer.deploy(war, "wap-default"));
			assertTrue(deployer.deploy(war, "wap-default"));
			assertEquals("[GET /undeploy /tcdeploy, GET /deploy /tcdeploy, GET /undeploy /tcdeploy, GET /deploy /tcdeploy]",
					calls.subList(3, calls.size()).toString());
		} finally {
			AdminValidationListner.setTomcat7Version(false);
			server.stop(0);
		}
	}

	@Test
	public void webSphereDeployerInstallsAndStartsBothWarsThroughWasTaskReinstallsAndUninstallsThem() throws Exception {
		File apps = new File("target/home/was/installedApps");
		FileUtils.deleteDirectory(apps);
		IDeployer deployer = deployerFor("websphere", "http://127.0.0.1:9060/ibm/console");
		assertTrue(deployer instanceof WebSphereDeployer);
		// An extract folder with both wars, as StepPrepareArchive leaves it; StepDeployToAppServer
		// copies them into deployEar.dir, which the shipped admin/was-task.xml installs from.
		File extract = new File("target/wsextract");
		File copied = new File(DeploymentConfig.getInstance().getProperty("deployEar.dir"));
		HashMap<String, Object> context = new HashMap<String, Object>();
		AppDeploymentConfig appConfig = new AppDeploymentConfig();
		for (String war : new String[] { "wsdeploysms.war", "wsdeploywap.war" }) {
			new File(copied, war).delete();
			FileUtils.writeByteArrayToFile(new File(extract, war), DeploymentPipelineTest.zip("WEB-INF/web.xml", "<web-app/>"));
		}
		appConfig.setSmsWarFileName("wsdeploysms.war");
		appConfig.setWapWarFileName("wsdeploywap.war");
		context.put(DeploymentManager.APPCONFIGOBJ, appConfig);
		context.put(DeploymentManager.EXTRACTDIR, extract.getPath());
		context.put(DeploymentManager.REPORT, new StringBuffer());
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> null);

		// Each application is installed and started under the war's name less ".war".
		new StepDeployToAppServer().doStep(context, request, null);
		assertEquals("started wsdeploysms.war\n", new String(Files.readAllBytes(new File(apps, "wsdeploysms").toPath()), "UTF-8"));
		assertEquals("started wsdeploywap.war\n", new String(Files.readAllBytes(new File(apps, "wsdeploywap").toPath()), "UTF-8"));

		// A second deploy finds it installed, uninstalls it and installs the archive again.
		assertTrue(deployer.deploy(new File(copied, "wsdeploywap.war"), "wap-default"));
		assertEquals("started wsdeploywap.war\n", new String(Files.readAllBytes(new File(apps, "wsdeploywap").toPath()), "UTF-8"));

		// The rollback (and the delete, which runs it) uninstalls both.
		new StepDeployToAppServer().unDoStep(context, request, null);
		assertFalse(new File(apps, "wsdeploysms").exists());
		assertFalse(new File(apps, "wsdeploywap").exists());
		assertEquals("install-app wsdeploysms.war wsdeploysms\nstart-app wsdeploysms wsdeploysms\n"
				+ "install-app wsdeploywap.war wsdeploywap\nstart-app wsdeploywap wsdeploywap\n"
				+ "install-app wsdeploywap.war wsdeploywap\nuninstall-app wsdeploywap wsdeploywap\n"
				+ "install-app wsdeploywap.war wsdeploywap\nstart-app wsdeploywap wsdeploywap\n"
				+ "uninstall-app wsdeploysms.war wsdeploysms\nuninstall-app wsdeploywap.war wsdeploywap\n",
				new String(Files.readAllBytes(new File(apps, "ws_ant.log").toPath()), "UTF-8"));

		// An install that fails (the archive is not in deployEar.dir) fails the deploy.
		assertFalse(deployer.deploy(new File(copied, "wsdeploynone.war"), "wap-default"));
	}
}
