/*
 * Stand-in for outside code that cannot be had: the platform agent of the
 * application download registry library, backed by one registry XML file.
 */
package com.kony.download.util.agents;

import com.kony.download.core.ApplicationException;
import com.kony.download.util.PlatformProxy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import org.apache.log4j.Logger;

/**
 * Agent for the platform stored in &lt;registry.home&gt;/&lt;NAME&gt;.xml.
 */
public class RegistryFilePlatformAgent implements IPlatformAgent {

	private static final Logger logger = Logger.getLogger(RegistryFilePlatformAgent.class);

	private final String platformName;
	private final File registryFile;
	private final PlatformProxy platformProxy;
	private final JAXBContext context;

	public RegistryFilePlatformAgent(String platformName, File registryFile, PlatformProxy platformProxy, JAXBContext context) {
		this.platformName = platformName;
		this.registryFile = registryFile;
		this.platformProxy = platformProxy;
		this.context = context;
	}

	public PlatformProxy getPlatformProxy() {
		return platformProxy;
	}

	public String getPlatform() {
		return platformName;
	}

	/**
	 * Marshals the proxy's platform to the registry file, creating the file
	 * (and its folder) when it is missing, as it is after a backup moved it.
	 */
	public void writeRegistry(PlatformProxy proxy) throws ApplicationException {
		File dir = registryFile.getParentFile();
		if (dir != null && !dir.exists() && !dir.mkdirs()) {
			throw new ApplicationException("Could not create the registry folder " + dir.getAbsolutePath(), null);
		}
		OutputStream out = null;
		try {
			Marshaller marshaller = context.createMarshaller();
			marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
			marshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
			out = new FileOutputStream(registryFile);
			marshaller.marshal(proxy.getPlatform(), out);
			if (logger.isDebugEnabled()) {
				logger.debug("Wrote registry " + registryFile.getAbsolutePath());
			}
		} catch (JAXBException je) {
			throw new ApplicationException("Could not write the registry " + registryFile.getAbsolutePath(), je);
		} catch (IOException ioe) {
			throw new ApplicationException("Could not write the registry " + registryFile.getAbsolutePath(), ioe);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					logger.warn("Could not close the registry " + registryFile.getAbsolutePath());
				}
			}
		}
	}
}
