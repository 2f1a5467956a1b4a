package com.solvavo.middleware.registry.vo;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The services of an application, the "services" element holding "service" elements.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "services")
public class Services {

	@XmlElement(name = "service")
	private ArrayList<Service> service;

	/**
	 * @return the live list of services, in document order
	 */
	public ArrayList<Service> getService() {
		if (service == null) {
			service = new ArrayList<Service>();
		}
		return service;
	}

	/**
	 * @return a new array of the services, in document order
	 */
	public Service[] getServiceArray() {
		ArrayList<Service> list = getService();
		return list.toArray(new Service[list.size()]);
	}
}
