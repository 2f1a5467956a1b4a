/*
 * Binds the appconfig element through JAXB field access and exposes its configparam children as a
 * list.
 */
package com.solvavo.middleware.registry.vo;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Application-level settings, the "appconfig" element: a list of "configparam" elements.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "appconfig")
public class AppConfig {

	@XmlElement(name = "configparam")
	private ArrayList<ConfigParam> configparam;

	public ArrayList<ConfigParam> getConfigparam() {
		// With no configparam children the field stays null; the getter then creates and keeps an
		// empty list that callers can add to.
		if (configparam == null) {
			configparam = new ArrayList<ConfigParam>();
		}
		return configparam;
	}
}
