package com.solvavo.middleware.processor;

import com.solvavo.middleware.config.DataControllerConfigDocument.DataControllerConfig.ProcessorConfiguration.Config;

import org.apache.xmlbeans.XmlCursor;

/**
 * A processor's configuration: the name and value attributes of the children of its config
 * element.
 */
public class Configuration {

	private static final String NAMESPACE = "config.middleware.solvavo.com";

	private Config config;

	public Configuration(Config config) {
		this.config = config;
	}

	/**
	 * Returns the value of the config child whose name matches, or null.
	 */
	public String getProperty(String name) {
		if (config == null) {
			return null;
		}
		XmlCursor cursor = config.newCursor();
		try {
			for (boolean found = cursor.toFirstChild(); found; found = cursor.toNextSibling()) {
				if (NAMESPACE.equals(cursor.getName().getNamespaceURI())
						&& name.equals(cursor.getAttributeText(new javax.xml.namespace.QName("name")))) {
					return cursor.getAttributeText(new javax.xml.namespace.QName("value"));
				}
			}
		} finally {
			cursor.dispose();
		}
		return null;
	}
}
