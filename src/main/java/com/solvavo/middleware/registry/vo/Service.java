package com.solvavo.middleware.registry.vo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A service definition, the "service" element. It is also a root element, so a single service
 * can be written and read on its own. The service type names the connector that runs it.
 */
@XmlRootElement(name = "service")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "service", propOrder = { "serviceConfig", "serviceInput", "serviceOutput" })
public class Service {

	@XmlAttribute(name = "id")
	private String id;

	@XmlAttribute(name = "serviceType")
	private String serviceType;

	@XmlAttribute(name = "cachable")
	private boolean cachable;

	/** Cache duration, meaningful only when the service is cachable. */
	@XmlAttribute(name = "cacheduration")
	private int cacheduration;

	@XmlAttribute(name = "smsEnabled")
	private boolean smsEnabled;

	@XmlAttribute(name = "smsCode")
	private String smsCode;

	@XmlElement(name = "serviceConfig")
	private ServiceConfig serviceConfig;

	@XmlElement(name = "serviceInput")
	private ServiceInput serviceInput;

	@XmlElement(name = "serviceOutput")
	private ServiceOutput serviceOutput;

	/**
	 * @return true when the other service has the same id
	 */
	public boolean isEquals(Service other) {
		if (other == null) {
			return false;
		}
		return id == null ? other.id == null : id.equals(other.id);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public boolean isCachable() {
		return cachable;
	}

	public void setCachable(boolean cachable) {
		this.cachable = cachable;
	}

	public int getCacheduration() {
		return cacheduration;
	}

	public void setCacheduration(int cacheduration) {
		this.cacheduration = cacheduration;
	}

	public boolean isSmsEnabled() {
		return smsEnabled;
	}

	public void setSmsEnabled(boolean smsEnabled) {
		this.smsEnabled = smsEnabled;
	}

	/**
	 * @return the sms code, or an empty string when the service has none
	 */
	public String getSmsCode() {
		return smsCode == null ? "" : smsCode;
	}

	public void setSmsCode(String smsCode) {
		this.smsCode = smsCode;
	}

	public String getServiceType() {
		return serviceType;
	}

	public void setServiceType(String serviceType) {
		this.serviceType = serviceType;
	}

	/**
	 * @return the service config; an empty one is created when the service has none
	 */
	public ServiceConfig getServiceConfig() {
		if (serviceConfig == null) {
			serviceConfig = new ServiceConfig();
		}
		return serviceConfig;
	}

	public void setServiceConfig(ServiceConfig serviceConfig) {
		this.serviceConfig = serviceConfig;
	}

	/**
	 * @return the service input; an empty one is created when the service has none
	 */
	public ServiceInput getServiceInput() {
		if (serviceInput == null) {
			serviceInput = new ServiceInput();
		}
		return serviceInput;
	}

	public void setServiceInput(ServiceInput serviceInput) {
		this.serviceInput = serviceInput;
	}

	/**
	 * @return the service output; an empty one is created when the service has none
	 */
	public ServiceOutput getServiceOutput() {
		if (serviceOutput == null) {
			serviceOutput = new ServiceOutput();
		}
		return serviceOutput;
	}

	public void setServiceOutput(ServiceOutput serviceOutput) {
		this.serviceOutput = serviceOutput;
	}
}
