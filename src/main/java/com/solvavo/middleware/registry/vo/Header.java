package com.solvavo.middleware.registry.vo;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A SOAP header, the "header" element: an instance of the generated class named by "datatype",
 * whose fields are filled from its "param" children.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "header", propOrder = { "param" })
public class Header {

	@XmlAttribute(name = "name")
	private String name;

	@XmlAttribute(name = "datatype")
	private String datatype;

	@XmlElement(name = "param")
	private ArrayList<Param> param;

	public String getName() {
		return name;
	}

	public String getDatatype() {
		return datatype;
	}

	public ArrayList<Param> getParam() {
		if (param == null) {
			param = new ArrayList<Param>();
		}
		return param;
	}
}
