/*
 * Answers the admin servlet's getAppRegisteryData action with JSON. Without appID it lists every
 * deployed application id; with appID it lists the service ids of that application. Both lists
 * share one shape, for example {"identifier":"key","items":[{"key":"a","name":"a"}]}, with the
 * same id used as both key and name.
 */
package com.solvavo.middleware.admin;

import com.solvavo.middleware.registry.IKonyAppRegistryRead;
import com.solvavo.middleware.registry.vo.Application;
import com.solvavo.middleware.registry.vo.Service;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.util.JSONBuilder;
import net.sf.json.util.JSONStringer;

public class ApplicationRegisteryHTTPAdapter {
	
	public ApplicationRegisteryHTTPAdapter(){
	}
	
	/**
	 * If the registry lookup throws, the exception is printed and an empty items array is returned
	 * instead.
	 */
	public String getDeployedApplicationIds(){
		Hashtable deployedApps = new Hashtable();
		try {
			deployedApps = IKonyAppRegistryRead.InstanceManager.getInstance().getAllApplications();
		} catch (Exception e) {
			e.printStackTrace();
		}
		JSONBuilder jsonData = new JSONStringer();

		jsonData.object().key("identifier").value("key").key("items").array();
		if (deployedApps.size() > 0) {
			// Items come out in the Hashtable's key order, so no particular ordering is
			// guaranteed.
			Set<String> appSet = deployedApps.keySet();
			Iterator<String> iterator = appSet.iterator();

			while (iterator.hasNext()) {
				String appId = iterator.next();
				jsonData.object().key("key").value(appId).key("name")
						.value(appId);
				jsonData.endObject();
			}
		}
		jsonData.endArray();
		jsonData.endObject();

		return jsonData.toString();
	}
	
	public void handle(HttpServletRequest request,HttpServletResponse response,ServletContext servletContext){
		String appID  = request.getParameter("appID");
		String resp = "";
		try{
			// On any exception the stack trace is only printed, and nothing is written to the
			// response body.
			resp = (appID ==null)?getDeployedApplicationIds():getServiceIDsForApp(appID);
			response.getWriter().write(resp);
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}

	/**
	 * A null application or services element makes this throw, and handle then prints the
	 * exception.
	 */
	private String getServiceIDsForApp(String appID)throws Exception
	{
		Application appObj = IKonyAppRegistryRead.InstanceManager.getInstance().getApplication(appID);
		ArrayList<Service> svcs = appObj.getServices().getService();
		
		JSONBuilder jsonData = new JSONStringer();

		jsonData.object().key("identifier").value("key").key("items").array();
		if (svcs.size() > 0) {
			Iterator<Service> iterator = svcs.iterator();

			while (iterator.hasNext()) {
				Service svc = iterator.next();
				jsonData.object().key("key").value(svc.getId()).key("name")
						.value(svc.getId());
				jsonData.endObject();
			}
		}
		jsonData.endArray();
		jsonData.endObject();

		return jsonData.toString();
		
	}

}
