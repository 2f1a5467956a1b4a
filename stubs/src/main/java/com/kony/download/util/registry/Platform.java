/*
 * Stand-in for outside code that cannot be had: the JAXB binding of a platform
 * download registry file (<platform> root element) of the application
 * download registry library.
 */
package com.kony.download.util.registry;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * One platform's registry: the OS versions it is published for and the
 * applications that can be downloaded for it.
 * <pre>
 * &lt;platform name="BLACKBERRY"&gt;
 *   &lt;os minVersion="4.5"/&gt;
 *   &lt;app name="demo" urlPrefix="../download/demo/blackberry/"/&gt;
 * &lt;/platform&gt;
 * </pre>
 */
@XmlRootElement(name = "platform")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(propOrder = { "os", "app" })
public class Platform {

	@XmlAttribute(name = "name", required = true)
	private String name;

	@XmlElement(name = "os")
	private List<OS> os;

	@XmlElement(name = "app")
	private List<App> app;

	public String getName() {
		return name;
	}

	/**
	 * @return the live list of OS entries, never null
	 */
	public List<OS> getOs() {
		if (os == null) {
			os = new ArrayList<OS>();
		}
		return os;
	}

	public void setOs(List<OS> os) {
		this.os = os;
	}

	/**
	 * @return the live list of applications, never null; adding to it adds
	 *         the application to the registry
	 */
	public List<App> getApp() {
		if (app == null) {
			app = new ArrayList<App>();
		}
		return app;
	}
}
