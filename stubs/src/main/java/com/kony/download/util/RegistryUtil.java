/*
 * Stand-in for outside code that cannot be had: the entry point of the
 * application download registry library, which loads the per-platform
 * registry files found in the folder named by the registry.home system property.
 */
package com.kony.download.util;

import com.kony.download.core.ApplicationException;
import com.kony.download.util.agents.IPlatformAgent;
import com.kony.download.util.agents.RegistryFilePlatformAgent;
import com.kony.download.util.registry.Platform;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import org.apache.log4j.Logger;

/**
 * Loads every &lt;NAME&gt;.xml directly under registry.home once, as the
 * registry of platform NAME.
 */
public class RegistryUtil {

	private static final Logger logger = Logger.getLogger(RegistryUtil.class);
	private static final String REGISTRY_HOME = "registry.home";
	private static final String REGISTRY_SUFFIX = ".xml";

	private static RegistryUtil instance = null;

	private final JAXBContext context;
	private final Map<String, IPlatformAgent> agents = new LinkedHashMap<String, IPlatformAgent>();
	private boolean status = false;

	private RegistryUtil() throws ApplicationException {
		try {
			context = JAXBContext.newInstance(Platform.class);
		} catch (JAXBException je) {
			throw new ApplicationException("Could not set up the registry binding", je);
		}
		status = loadRegistries();
	}

	/**
	 * Creates the registry on the first call, loading all registry files, and
	 * returns the same instance afterwards.
	 */
	public static synchronized RegistryUtil getInstance() throws ApplicationException {
		if (instance == null) {
			instance = new RegistryUtil();
		}
		return instance;
	}

	/**
	 * @return true when registry.home names a folder and every registry file
	 *         in it was loaded
	 */
	public boolean isStatus() {
		return status;
	}

	/**
	 * @return the names of the loaded platforms, e.g. BLACKBERRY for
	 *         BLACKBERRY.xml, in name order
	 */
	public List<String> getPlatforms() {
		return new ArrayList<String>(agents.keySet());
	}

	/**
	 * @return the agent of a loaded platform
	 * @throws ApplicationException when no registry was loaded for the platform
	 */
	public IPlatformAgent getIPlatformAgent(String platform) throws ApplicationException {
		IPlatformAgent agent = agents.get(platform);
		if (agent == null) {
			throw new ApplicationException("No registry loaded for platform " + platform, null);
		}
		return agent;
	}

	/**
	 * Parses a registry document. The stream is closed afterwards.
	 */
	public Platform loadRegistry(InputStream in) throws ApplicationException {
		if (in == null) {
			throw new ApplicationException("No registry stream to load", null);
		}
		try {
			Unmarshaller unmarshaller = context.createUnmarshaller();
			Object root = unmarshaller.unmarshal(in);
			if (!(root instanceof Platform)) {
				throw new ApplicationException("The registry root element is not a platform", null);
			}
			return (Platform) root;
		} catch (JAXBException je) {
			throw new ApplicationException("Could not parse the registry", je);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				logger.warn("Could not close the registry stream");
			}
		}
	}

	private boolean loadRegistries() {
		String registryHome = System.getProperty(REGISTRY_HOME);
		if (registryHome == null || registryHome.trim().length() == 0) {
			logger.error("The system property " + REGISTRY_HOME + " is not set");
			return false;
		}
		File home = new File(registryHome);
		File[] files = home.listFiles();
		if (files == null) {
			logger.error("The registry folder " + home.getAbsolutePath() + " cannot be read");
			return false;
		}
		Arrays.sort(files);
		boolean allLoaded = true;
		for (File file : files) {
			String fileName = file.getName();
			if (!file.isFile() || !fileName.endsWith(REGISTRY_SUFFIX) || fileName.length() == REGISTRY_SUFFIX.length()) {
				continue;
			}
			String platformName = fileName.substring(0, fileName.length() - REGISTRY_SUFFIX.length());
			try {
				Platform platform = loadRegistry(new FileInputStream(file));
				agents.put(platformName, new RegistryFilePlatformAgent(platformName, file, new PlatformProxy(platform), context));
				if (logger.isDebugEnabled()) {
					logger.debug("Loaded registry " + file.getAbsolutePath());
				}
			} catch (FileNotFoundException fnfe) {
				logger.error("Could not open the registry " + file.getAbsolutePath(), fnfe);
				allLoaded = false;
			} catch (ApplicationException ae) {
				logger.error("Could not load the registry " + file.getAbsolutePath(), ae);
				allLoaded = false;
			}
		}
		return allLoaded;
	}
}
