/*
 * Keeps output params, datasets and typed params in three lists, always written in that fixed
 * order on marshal. As in ServiceInput, each getter creates an empty list on first use, so callers
 * can add entries directly.
 */
package com.solvavo.middleware.registry.vo;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The outputs of a service, the "serviceOutput" element: "param", "dataset" and "typedParam"
 * elements, in that order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "serviceOutput", propOrder = { "params", "datasets", "typedParams" })
public class ServiceOutput {

	@XmlElement(name = "param")
	private ArrayList<Param> params;

	@XmlElement(name = "dataset")
	private ArrayList<Dataset> datasets;

	@XmlElement(name = "typedParam")
	private ArrayList<ServiceType> typedParams;

	public ArrayList<Param> getParams() {
		if (params == null) {
			params = new ArrayList<Param>();
		}
		return params;
	}

	// A Dataset carries its own param columns, so one output can mix single values and row tables.
	public ArrayList<Dataset> getDatasets() {
		if (datasets == null) {
			datasets = new ArrayList<Dataset>();
		}
		return datasets;
	}

	public ArrayList<ServiceType> getTypedParams() {
		if (typedParams == null) {
			typedParams = new ArrayList<ServiceType>();
		}
		return typedParams;
	}
}
