/*
 * Updates an application's definition in the registry from a form post. The svcdef parameter
 * replaces the whole definition with a complete application XML. The data parameter changes one
 * service from a service XML fragment: the fragment is wrapped in a skeleton application XML and
 * parsed by the registry loader. The matching stored service gets the parsed settings, and the
 * whole application is written back. A request with neither parameter changes nothing.
 */
package com.solvavo.middleware.admin;

import com.solvavo.middleware.registry.IKonyAppRegistryWrite;
import com.solvavo.middleware.registry.impl.KonyApplicationRegistry;
import com.solvavo.middleware.registry.vo.Application;
import com.solvavo.middleware.registry.vo.Service;

import java.io.ByteArrayInputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.bind.JAXBException;

import org.apache.log4j.Logger;

public class EditServiceDefHandler {

	/**
	 * this method service request received from form for editing service def in
	 * registry configurationFile
	 * 
	 * @param request
	 * @param response
	 * @param ctxt
	 */
	public static void handleRequest(HttpServletRequest request,
			HttpServletResponse response, ServletContext ctxt) throws Exception {

		String appid = request.getParameter("appid");
		logger.info("Updating the service def for appid : " + appid
				+ " USER : " + request.getUserPrincipal());
		
		//processing for the servicedef XML
		String svcdef = request.getParameter("svcdef");
		if (svcdef != null) {
			if (logger.isDebugEnabled())
				logger.debug("ServiceDef - svcdef found");
			
			// The stored definition is replaced by the parsed one, stamped with the current time,
			// the client address and, when authenticated, the user name. The update is keyed by
			// appid plus the SMS code from the submitted XML.
			Application app = DataHandler.getApplicationObject(svcdef);
			//setting Lastupdated By and IP Address
			app.setLastUpdated(new Date().toString());
			app.setLastUpdatedIPAddress(request.getRemoteAddr());
			if (request.getUserPrincipal() != null){
				app.setLastUpdatedBy(request.getUserPrincipal().getName());
			}
			IKonyAppRegistryWrite.InstanceManager.getInstance()
					.updateApplication(appid, app.getSmsCode(), app);
		} else if(request.getParameter("data") != null) { //processing for a single service xml
			
			String serviceXml = request.getParameter("data");
			String xmlToUpdate = formDummyApplicationXml(appid, serviceXml, request);
			if(xmlToUpdate == null){
				return;
			}
			Application actualApp = KonyApplicationRegistry.getInstance().getApplication(appid);
			// getBytes uses the platform default charset, so non-ASCII fragment text depends on
			// the server setting.
			Application serviceApp = KonyApplicationRegistry.loadApplication(appid, new ByteArrayInputStream(xmlToUpdate.getBytes()));
			
			// Only the first service in the wrapper is used; any further services in the fragment
			// are ignored.
			Service modifiedService = serviceApp.getServices().getService().get(0);
			List<Service> services = actualApp.getServices().getService();
			Service serviceToUpdate = null;
			// The first stored service for which isEquals holds is changed in place. With no match
			// the method returns without writing anything.
			for(Service service : services){
				if(modifiedService.isEquals(service)){
					serviceToUpdate = service;
					break;
				}
			}
			if(serviceToUpdate != null){
				serviceToUpdate.setCachable(modifiedService.isCachable());
				serviceToUpdate.setId(modifiedService.getId());
				serviceToUpdate.setCacheduration(modifiedService.getCacheduration());
				serviceToUpdate.setSmsEnabled(modifiedService.isSmsEnabled());
				serviceToUpdate.setSmsCode(modifiedService.getSmsCode());
				serviceToUpdate.setServiceType(modifiedService.getServiceType());
				serviceToUpdate.setServiceConfig(modifiedService.getServiceConfig());
				serviceToUpdate.setServiceInput(modifiedService.getServiceInput());
				serviceToUpdate.setServiceOutput(modifiedService.getServiceOutput());
			}else{
				return;
			}
			//setting Lastupdated By and IP Address
			if (request.getUserPrincipal() != null){
				// On this path only the last-updated user is set on the stored application; its
				// stored time and address stay as they were.
				actualApp.setLastUpdatedBy(request.getUserPrincipal().getName());
			}
			IKonyAppRegistryWrite.InstanceManager.getInstance()
			.updateApplication(appid, actualApp.getSmsCode(), actualApp);
		} else {
			return;
		}

	}
	
	/**
	 * This formats the raw service xml to application xml.
	 * @param appId
	 * @param serviceData
	 * @param request
	 */
	private static String formDummyApplicationXml(String appId, String serviceData, HttpServletRequest request){
		Application app = new Application();
		app.setId(appId);
		app.setName(appId);
		app.setLastUpdatedIPAddress(request.getRemoteAddr());
		if (request.getUserPrincipal() != null){
			app.setLastUpdatedBy(request.getUserPrincipal().getName());
		}
		app.setLastUpdated(Calendar.getInstance().getTime().toString());
		String appXml = "";
		try {
			appXml = KonyApplicationRegistry.getInstance().getAppXML(app);
		} catch (JAXBException ex) {
			logger.error(ex.getMessage(), ex);
		}
		// Requires the serialized empty application to contain the marker <services/>. The result
		// is the text before it, then the fragment inside a services element, then the text after
		// it. If serialization failed, appXml stays empty, split yields one element and tokens[1]
		// throws ArrayIndexOutOfBoundsException.
		String[] tokens=appXml.split("<services/>");
		StringBuilder xmlBuilder = new StringBuilder();
		xmlBuilder.append(tokens[0]);
		xmlBuilder.append("<services>");
		xmlBuilder.append(serviceData);
		xmlBuilder.append("</services>");
		xmlBuilder.append(tokens[1]);
		return xmlBuilder.toString();
	}

	static Logger logger = Logger.getLogger(EditServiceDefHandler.class);
}
