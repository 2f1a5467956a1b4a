/*
 * Stand-in for outside code that cannot be had: the JAXB binding of an
 * <os> entry of a platform download registry file.
 */
package com.kony.download.util.registry;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * An OS version of a platform that applications are published for.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "os")
public class OS {

	@XmlAttribute(name = "minVersion", required = true)
	private String minVersion;

	public String getMinVersion() {
		return minVersion;
	}
}
