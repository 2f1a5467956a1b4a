package com.solvavo.middleware.registry.vo;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A typed param, the "typedParam" element: a value of a generated class, named by the "name"
 * attribute, whose fields are filled from its "param", "templateParam" and "dataset" children.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "typedParam", propOrder = { "params", "templateParams", "datasets" })
public class ServiceType {

	@XmlAttribute(name = "name")
	private String name;

	@XmlAttribute(name = "order")
	private String order;

	@XmlElement(name = "param")
	private ArrayList<Param> params;

	@XmlElement(name = "templateParam")
	private ArrayList<TemplateParam> templateParams;

	@XmlElement(name = "dataset")
	private ArrayList<Dataset> datasets;

	public String getName() {
		return name;
	}

	public String getOrder() {
		return order;
	}

	public ArrayList<Param> getParams() {
		if (params == null) {
			params = new ArrayList<Param>();
		}
		return params;
	}

	public ArrayList<TemplateParam> getTemplateParams() {
		if (templateParams == null) {
			templateParams = new ArrayList<TemplateParam>();
		}
		return templateParams;
	}

	public ArrayList<Dataset> getDatasets() {
		if (datasets == null) {
			datasets = new ArrayList<Dataset>();
		}
		return datasets;
	}
}
