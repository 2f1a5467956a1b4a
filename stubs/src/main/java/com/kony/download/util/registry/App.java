/*
 * Stand-in for outside code that cannot be had: the JAXB binding of an
 * <app> entry of a platform download registry file.
 */
package com.kony.download.util.registry;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * An application that can be downloaded for a platform, with the URL prefix
 * its downloads are served under.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "app")
public class App {

	@XmlAttribute(name = "name", required = true)
	private String name;

	@XmlAttribute(name = "urlPrefix")
	private String urlPrefix;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setUrlPrefix(String urlPrefix) {
		this.urlPrefix = urlPrefix;
	}
}
