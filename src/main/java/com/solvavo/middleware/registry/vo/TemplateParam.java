/*
 * Describes one templated input value. JAXB reads the template text from the value child element
 * rather than from an attribute, and the template's variables from the param children, and on
 * output it writes value before the params.
 */
package com.solvavo.middleware.registry.vo;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A value built from a template, the "templateParam" element. The template text is the "value"
 * child element, and the "param" children supply the template's variables.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "templateParam", propOrder = { "value", "param" })
public class TemplateParam {

	@XmlAttribute(name = "name")
	private String name;

	@XmlAttribute(name = "order")
	private String order;

	@XmlAttribute(name = "dataType")
	private String dataType;

	@XmlAttribute(name = "targetDataType")
	private String targetDataType;

	@XmlAttribute(name = "target")
	private String target;

	// An element rather than an attribute, so line breaks in the template survive; XML attribute
	// value normalization would turn them into spaces.
	@XmlElement(name = "value")
	private String value;

	// Named in the singular, though it holds every param child; getParam creates the list on its
	// first call, so callers never see null.
	@XmlElement(name = "param")
	private ArrayList<Param> param;

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public String getOrder() {
		return order;
	}

	public String getDataType() {
		return dataType;
	}

	public String getTargetDataType() {
		return targetDataType;
	}

	public String getTarget() {
		return target;
	}

	public ArrayList<Param> getParam() {
		if (param == null) {
			param = new ArrayList<Param>();
		}
		return param;
	}
}
