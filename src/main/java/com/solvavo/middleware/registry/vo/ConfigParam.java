/*
 * Holds one name and value pair of a service's connector settings. JAXB fills both fields straight
 * from the attributes, and each getter returns them as read, or null when that attribute is
 * absent.
 */
package com.solvavo.middleware.registry.vo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * A named setting, the "configparam" element with "name" and "value" attributes.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "configparam")
public class ConfigParam {

	@XmlAttribute(name = "name")
	private String name;

	@XmlAttribute(name = "value")
	private String value;

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
