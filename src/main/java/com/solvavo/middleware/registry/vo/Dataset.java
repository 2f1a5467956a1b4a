package com.solvavo.middleware.registry.vo;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A table of output rows, the "dataset" element. The source selects the rows and each "param"
 * child gives one column of every row.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "dataset", propOrder = { "params" })
public class Dataset {

	@XmlAttribute(name = "id")
	private String id;

	@XmlAttribute(name = "source")
	private String source;

	@XmlElement(name = "param")
	private ArrayList<Param> params;

	public String getId() {
		return id;
	}

	/**
	 * @return the source expression, or an empty string when the dataset has none, which means
	 *         the rows are read from the root object itself
	 */
	public String getSource() {
		return source == null ? "" : source;
	}

	public ArrayList<Param> getParams() {
		if (params == null) {
			params = new ArrayList<Param>();
		}
		return params;
	}
}
