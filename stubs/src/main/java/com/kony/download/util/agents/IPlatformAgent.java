/*
 * Stand-in for outside code that cannot be had: the per-platform agent of the
 * application download registry library.
 */
package com.kony.download.util.agents;

import com.kony.download.core.ApplicationException;
import com.kony.download.util.PlatformProxy;

/**
 * Gives access to the registry of one platform and writes it back to its
 * registry file.
 */
public interface IPlatformAgent {

	/**
	 * @return the live registry of this platform
	 */
	public PlatformProxy getPlatformProxy();

	/**
	 * @return the platform name, which is the registry file name without
	 *         ".xml", e.g. BLACKBERRY
	 */
	public String getPlatform();

	/**
	 * Writes the platform held by the proxy to the registry file
	 * &lt;registry.home&gt;/&lt;NAME&gt;.xml of this platform.
	 */
	public void writeRegistry(PlatformProxy proxy) throws ApplicationException;
}
