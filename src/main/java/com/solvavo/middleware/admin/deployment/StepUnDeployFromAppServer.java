/*
 * Turns app-server undeployment into a forward deployment step: doStep runs the parent class's
 * undo logic on the same context, request and response, while this class's own undo is empty.
 */
package com.solvavo.middleware.admin.deployment;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class StepUnDeployFromAppServer extends StepDeployToAppServer 
{

	public StepUnDeployFromAppServer() 
	{
	}

	@Override
	public String getName() {
		return "UnDeployFromAppServer";
	}
	
	@Override
	public void doStep(HashMap<String, Object> deploymentContext,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		super.unDoStep(deploymentContext, request, response);
	}
	
	/**
	 * Nothing reverses an undeploy.
	 */
	@Override
	public void unDoStep(HashMap<String, Object> deploymentContext,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		
	}
}
