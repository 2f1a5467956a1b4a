/*
 * Carries four attributes that JAXB reads through field access, so no setters are needed. Each
 * getter returns the raw attribute text, or null when the attribute is missing, unlike Param,
 * whose target getter falls back to an empty string.
 */
package com.solvavo.middleware.registry.vo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * A stub property, the "property" element. All fields are attributes.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "property")
public class Property {

	@XmlAttribute(name = "name")
	private String name;

	@XmlAttribute(name = "datatype")
	private String datatype;

	@XmlAttribute(name = "source")
	private String source;

	@XmlAttribute(name = "target")
	private String target;

	public String getName() {
		return name;
	}

	public String getDatatype() {
		return datatype;
	}

	public String getSource() {
		return source;
	}

	public String getTarget() {
		return target;
	}
}
