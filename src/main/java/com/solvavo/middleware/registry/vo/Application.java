package com.solvavo.middleware.registry.vo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * An application definition, the root element "application". Scalar fields are attributes;
 * the optional "appconfig" and the "services" are child elements. A new Application holds an
 * empty Services, which is written as &lt;services/&gt;.
 */
@XmlRootElement(name = "application")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "application", propOrder = { "appconfig", "services" })
public class Application {

	@XmlAttribute(name = "id")
	private String id;

	@XmlAttribute(name = "name")
	private String name;

	@XmlAttribute(name = "smsCode")
	private String smsCode;

	@XmlAttribute(name = "lastUpdated")
	private String lastUpdated;

	@XmlAttribute(name = "lastUpdatedBy")
	private String lastUpdatedBy;

	@XmlAttribute(name = "lastUpdatedIPAddress")
	private String lastUpdatedIPAddress;

	@XmlElement(name = "appconfig")
	private AppConfig appconfig;

	@XmlElement(name = "services", required = true)
	private Services services = new Services();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSmsCode() {
		return smsCode;
	}

	public void setSmsCode(String smsCode) {
		this.smsCode = smsCode;
	}

	public void setLastUpdated(String lastUpdated) {
		this.lastUpdated = lastUpdated;
	}

	public void setLastUpdatedBy(String lastUpdatedBy) {
		this.lastUpdatedBy = lastUpdatedBy;
	}

	public void setLastUpdatedIPAddress(String lastUpdatedIPAddress) {
		this.lastUpdatedIPAddress = lastUpdatedIPAddress;
	}

	/**
	 * @return the application config, or null when the application has none
	 */
	public AppConfig getAppconfig() {
		return appconfig;
	}

	public Services getServices() {
		return services;
	}
}
