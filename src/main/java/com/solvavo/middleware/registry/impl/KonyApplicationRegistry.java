package com.solvavo.middleware.registry.impl;

import com.solvavo.middleware.admin.TreeData;
import com.solvavo.middleware.connectors.soap.WSClassGen;
import com.solvavo.middleware.connectors.soap.WebserviceConnector;
import com.solvavo.middleware.registry.AppRegistryException;
import com.solvavo.middleware.registry.IKonyAppRegistryRead;
import com.solvavo.middleware.registry.IKonyAppRegistryWrite;
import com.solvavo.middleware.registry.vo.Application;
import com.solvavo.middleware.registry.vo.ConfigParam;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.utilities.ConfigUtility;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.log4j.Logger;

/**
 * The application registry. Every application is kept as one XML file, &lt;appId&gt;.xml, in
 * the folder named by the middleware.properties key registry.dir. The folder is created when missing. At first use all application
 * files are read into memory, and every later read is served from memory.
 * <p>
 * After an application is added or updated, the proxy classes of each of its web services are
 * generated: those are the services whose service type is the connector name configured for
 * WebserviceConnector and whose service config has a wsdlUrl param.
 */
public class KonyApplicationRegistry implements IKonyAppRegistryRead, IKonyAppRegistryWrite {

	private static final Logger logger = Logger.getLogger(KonyApplicationRegistry.class);

	/** middleware.properties key naming the registry folder */
	private static final String REGISTRY_DIR = "registry.dir";

	private static final String APP_FILE_SUFFIX = ".xml";

	/** service config param naming the WSDL of a web service */
	private static final String WSDL_URL = "wsdlUrl";

	private static final KonyApplicationRegistry instance = new KonyApplicationRegistry();

	private static JAXBContext jaxbContext = null;

	/** registered applications by app id; filled at first use */
	private final Hashtable<String, Application> applications = new Hashtable<String, Application>();

	/** serializes proxy class generation, which writes into one shared folder */
	private final Object generationLock = new Object();

	private File registryDir = null;

	private boolean loaded = false;

	private KonyApplicationRegistry() {
	}

	/**
	 * Returns the registry. The registry folder is read at the first call that needs it, so any
	 * problem with it is reported by that call.
	 */
	public static KonyApplicationRegistry getInstance() {
		return instance;
	}

	/**
	 * Reads an application from its XML. DTDs and external entities are not processed. When an
	 * app id is given, the application gets that id. The stream is not closed.
	 */
	public static Application loadApplication(String appId, InputStream appXml) throws AppRegistryException {
		if (appXml == null) {
			throw new AppRegistryException("No application definition given for application " + appId);
		}
		Object loaded = null;
		try {
			Unmarshaller um = getContext().createUnmarshaller();
			XMLInputFactory xif = XMLInputFactory.newInstance();
			xif.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
			xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
			XMLStreamReader reader = xif.createXMLStreamReader(appXml);
			try {
				loaded = um.unmarshal(reader);
			} finally {
				reader.close();
			}
		} catch (JAXBException e) {
			throw new AppRegistryException("Cannot read the definition of application " + appId, e);
		} catch (XMLStreamException e) {
			throw new AppRegistryException("Cannot read the definition of application " + appId, e);
		}
		if (!(loaded instanceof Application)) {
			throw new AppRegistryException("The definition of application " + appId + " is not an application element");
		}
		Application app = (Application) loaded;
		if (appId != null && !appId.equals(app.getId())) {
			if (app.getId() != null) {
				logger.info("Application id " + app.getId() + " in the definition is replaced by " + appId);
			}
			app.setId(appId);
		}
		return app;
	}

	/**
	 * Returns the application as formatted XML, the form in which it is stored. An application
	 * without services gives an empty &lt;services/&gt; element.
	 */
	public String getAppXML(Application app) throws JAXBException {
		Marshaller m = getContext().createMarshaller();
		m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
		StringWriter sw = new StringWriter();
		m.marshal(app, sw);
		return sw.toString();
	}

	public Application getApplication(String appId) throws AppRegistryException {
		ensureLoaded();
		if (appId == null) {
			return null;
		}
		return applications.get(appId);
	}

	public Hashtable<String, String> getAllApplications() throws AppRegistryException {
		ensureLoaded();
		Hashtable<String, String> appNames = new Hashtable<String, String>();
		synchronized (applications) {
			for (Map.Entry<String, Application> entry : applications.entrySet()) {
				String name = entry.getValue().getName();
				appNames.put(entry.getKey(), name != null ? name : entry.getKey());
			}
		}
		return appNames;
	}

	public Application addApplication(String appId, InputStream appXml) throws AppRegistryException {
		Application app = loadApplication(appId, appXml);
		return addApplication(appId, app);
	}

	public Application addApplication(String appId, Application app) throws AppRegistryException {
		String id = getAppId(appId, app);
		synchronized (this) {
			ensureLoaded();
			if (applications.containsKey(id)) {
				logger.info("Application " + id + " is already registered; replacing it");
			}
			store(id, app);
		}
		logger.info("Application " + id + " is registered");
		generateProxyClasses(id, app);
		return app;
	}

	public Application updateApplication(String appId, String smsCode, InputStream appXml) throws AppRegistryException {
		Application app = loadApplication(appId, appXml);
		return updateApplication(appId, smsCode, app);
	}

	public Application updateApplication(String appId, String smsCode, Application app) throws AppRegistryException {
		String id = getAppId(appId, app);
		synchronized (this) {
			ensureLoaded();
			if (!applications.containsKey(id)) {
				throw new AppRegistryException("Application " + id + " is not registered and cannot be updated");
			}
			if (smsCode != null && smsCode.length() > 0) {
				app.setSmsCode(smsCode);
			}
			store(id, app);
		}
		logger.info("Application " + id + " is updated");
		generateProxyClasses(id, app);
		return app;
	}

	public synchronized void deleteApplication(String appId) throws AppRegistryException {
		ensureLoaded();
		checkFileName(appId);
		File appFile = new File(registryDir, appId + APP_FILE_SUFFIX);
		boolean existed = appFile.exists();
		if (existed && !appFile.delete()) {
			throw new AppRegistryException("Cannot delete " + appFile.getAbsolutePath() + " of application " + appId);
		}
		Application removed = applications.remove(appId);
		if (removed == null && !existed) {
			logger.warn("Application " + appId + " is not registered; nothing to delete");
		} else {
			logger.info("Application " + appId + " is removed from the registry");
		}
	}

	public void addProps(String fileName, String filePath) throws AppRegistryException {
		checkFileName(fileName);
		if (filePath == null) {
			throw new AppRegistryException("No file given for " + fileName);
		}
		File source = new File(filePath);
		if (!source.isFile()) {
			throw new AppRegistryException("Cannot find " + source.getAbsolutePath() + " to add as " + fileName);
		}
		File target = new File(getRegistryDir(), fileName);
		try {
			Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw new AppRegistryException("Cannot copy " + source.getAbsolutePath() + " to " + target.getAbsolutePath(), e);
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Copied " + source.getAbsolutePath() + " to " + target.getAbsolutePath());
		}
	}

	private static synchronized JAXBContext getContext() throws JAXBException {
		if (jaxbContext == null) {
			jaxbContext = JAXBContext.newInstance(Application.class, Service.class);
		}
		return jaxbContext;
	}

	/**
	 * The given app id, or else the application's own id. It must be usable as a file name.
	 */
	private static String getAppId(String appId, Application app) throws AppRegistryException {
		if (app == null) {
			throw new AppRegistryException("No application given for application " + appId);
		}
		String id = appId != null ? appId : app.getId();
		checkFileName(id);
		return id;
	}

	/**
	 * Accepts only a plain file name, so that nothing is read or written outside the registry
	 * folder.
	 */
	private static void checkFileName(String name) throws AppRegistryException {
		if (name == null || name.trim().length() == 0) {
			throw new AppRegistryException("An application id or file name is required");
		}
		if (name.indexOf('/') >= 0 || name.indexOf('\\') >= 0 || name.equals(".") || name.equals("..")) {
			throw new AppRegistryException("Not a plain file name: " + name);
		}
	}

	/**
	 * Resolves the registry folder, creating it when missing.
	 */
	private synchronized File getRegistryDir() throws AppRegistryException {
		if (registryDir == null) {
			String dirName = ConfigUtility.getProperty(REGISTRY_DIR);
			if (dirName == null || dirName.trim().length() == 0) {
				throw new AppRegistryException("The registry folder, " + REGISTRY_DIR + " in middleware.properties, is not configured");
			}
			File dir = new File(dirName.trim());
			if (!dir.isDirectory()) {
				if (!dir.mkdirs() && !dir.isDirectory()) {
					throw new AppRegistryException("Cannot create the registry folder " + dir.getAbsolutePath());
				}
				logger.info("Created the registry folder " + dir.getAbsolutePath());
			}
			registryDir = dir;
		}
		return registryDir;
	}

	/**
	 * Reads every application file of the registry folder once. A file that cannot be read is
	 * logged and left out.
	 */
	private synchronized void ensureLoaded() throws AppRegistryException {
		if (loaded) {
			return;
		}
		File dir = getRegistryDir();
		File[] files = dir.listFiles();
		if (files == null) {
			throw new AppRegistryException("Cannot list the registry folder " + dir.getAbsolutePath());
		}
		for (int i = 0; i < files.length; i++) {
			File file = files[i];
			String fileName = file.getName();
			if (!file.isFile() || !fileName.endsWith(APP_FILE_SUFFIX) || fileName.length() == APP_FILE_SUFFIX.length()) {
				continue;
			}
			String appId = fileName.substring(0, fileName.length() - APP_FILE_SUFFIX.length());
			InputStream in = null;
			try {
				in = new FileInputStream(file);
				applications.put(appId, loadApplication(appId, in));
			} catch (IOException e) {
				logger.error("Skipping " + file.getAbsolutePath() + ": it cannot be read", e);
			} catch (AppRegistryException e) {
				logger.error("Skipping " + file.getAbsolutePath() + ": it is not a valid application definition", e);
			} finally {
				closeQuietly(in);
			}
		}
		loaded = true;
		logger.info("Loaded " + applications.size() + " applications from " + dir.getAbsolutePath());
	}

	/**
	 * Writes the application to its file, then keeps it in memory.
	 */
	private void store(String appId, Application app) throws AppRegistryException {
		app.setId(appId);
		File appFile = new File(registryDir, appId + APP_FILE_SUFFIX);
		try {
			Marshaller m = getContext().createMarshaller();
			m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
			m.marshal(app, appFile);
		} catch (JAXBException e) {
			throw new AppRegistryException("Cannot write application " + appId + " to " + appFile.getAbsolutePath(), e);
		}
		applications.put(appId, app);
	}

	/**
	 * Generates the proxy classes for every distinct WSDL of the application's web services.
	 * Each failure is logged; after all WSDLs were tried, the first failure is thrown. The
	 * application stays registered either way.
	 */
	private void generateProxyClasses(String appId, Application app) throws AppRegistryException {
		// web services of the application and their WSDLs, found before the connector names are
		// looked up so that applications without any WSDL do not need them
		Set<String> wsdlServiceTypes = new HashSet<String>();
		for (Service service : app.getServices().getService()) {
			if (getWsdlUrl(service) != null) {
				wsdlServiceTypes.add(service.getServiceType());
			}
		}
		if (wsdlServiceTypes.isEmpty()) {
			return;
		}
		Set<String> soapServiceTypes = getSoapServiceTypes();
		if (soapServiceTypes.isEmpty()) {
			logger.warn("No connector is configured for " + WebserviceConnector.class.getName()
					+ "; no proxy classes are generated for application " + appId);
			return;
		}
		Set<String> wsdlUrls = new LinkedHashSet<String>();
		for (Service service : app.getServices().getService()) {
			String wsdlUrl = getWsdlUrl(service);
			if (wsdlUrl != null && soapServiceTypes.contains(service.getServiceType())) {
				wsdlUrls.add(wsdlUrl);
			}
		}

		AppRegistryException failure = null;
		synchronized (generationLock) {
			for (String wsdlUrl : wsdlUrls) {
				try {
					if (logger.isDebugEnabled()) {
						logger.debug("Generating proxy classes of " + wsdlUrl + " for application " + appId);
					}
					new WSClassGen().generateWSDLClasses(wsdlUrl, appId);
				} catch (Exception e) {
					logger.error("Cannot generate the proxy classes of " + wsdlUrl + " for application " + appId, e);
					if (failure == null) {
						failure = new AppRegistryException("Application " + appId
								+ " is registered, but the proxy classes of " + wsdlUrl + " cannot be generated", e);
					}
				}
			}
		}
		if (failure != null) {
			throw failure;
		}
	}

	/**
	 * The wsdlUrl config param of the service, or null when it has none. If the name repeats,
	 * the last value counts, as in the connector.
	 */
	private static String getWsdlUrl(Service service) {
		String wsdlUrl = null;
		for (ConfigParam param : service.getServiceConfig().getServiceConfig()) {
			if (WSDL_URL.equals(param.getName())) {
				wsdlUrl = param.getValue();
			}
		}
		if (wsdlUrl == null || wsdlUrl.trim().length() == 0) {
			return null;
		}
		return wsdlUrl;
	}

	/**
	 * The connector names, used as service types, whose connector class is WebserviceConnector.
	 */
	private static Set<String> getSoapServiceTypes() {
		Set<String> names = new HashSet<String>();
		String soapConnectorClass = WebserviceConnector.class.getName();
		Properties connectors = TreeData.getConnectors();
		for (String name : connectors.stringPropertyNames()) {
			String connectorClass = connectors.getProperty(name);
			if (connectorClass != null && soapConnectorClass.equals(connectorClass.trim())) {
				names.add(name);
			}
		}
		return names;
	}

	private static void closeQuietly(Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				logger.warn("Cannot close a registry file", e);
			}
		}
	}
}
