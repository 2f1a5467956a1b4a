/*
 * Groups the five kinds of service input as separate lists that JAXB fills through the fields. The
 * propOrder makes marshalling write every param before any templateParam, and so on down the list,
 * whatever order the entries were added in.
 */
package com.solvavo.middleware.registry.vo;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The inputs of a service, the "serviceInput" element: "param", "templateParam", "typedParam",
 * "header" and "property" elements, in that order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "serviceInput", propOrder = { "params", "templateParams", "typedParams", "headers", "properties" })
public class ServiceInput {

	@XmlElement(name = "param")
	private ArrayList<Param> params;

	@XmlElement(name = "templateParam")
	private ArrayList<TemplateParam> templateParams;

	@XmlElement(name = "typedParam")
	private ArrayList<ServiceType> typedParams;

	@XmlElement(name = "header")
	private ArrayList<Header> headers;

	@XmlElement(name = "property")
	private ArrayList<Property> properties;

	// Each getter creates its list on the first call, so callers always get a live list they can
	// add to without a null check. An input read with no such elements keeps a null field until
	// its getter runs.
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

	// Typed params reuse ServiceType, the class bound to the typedParam element, so they can hold
	// params, template params and datasets.
	public ArrayList<ServiceType> getTypedParams() {
		if (typedParams == null) {
			typedParams = new ArrayList<ServiceType>();
		}
		return typedParams;
	}

	public ArrayList<Header> getHeaders() {
		if (headers == null) {
			headers = new ArrayList<Header>();
		}
		return headers;
	}

	public ArrayList<Property> getProperties() {
		if (properties == null) {
			properties = new ArrayList<Property>();
		}
		return properties;
	}
}
