package com.solvavo.middleware.registry.vo;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The connector settings of a service, the "serviceConfig" element: a list of "configparam"
 * elements. A web service, for example, names its wsdlUrl, serviceName, portName and
 * operationName here.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "serviceConfig")
public class ServiceConfig {

	@XmlElement(name = "configparam")
	private ArrayList<ConfigParam> serviceConfig;

	public ArrayList<ConfigParam> getServiceConfig() {
		if (serviceConfig == null) {
			serviceConfig = new ArrayList<ConfigParam>();
		}
		return serviceConfig;
	}
}
