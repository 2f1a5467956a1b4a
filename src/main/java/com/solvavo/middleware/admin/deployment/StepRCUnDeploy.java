/*
 * Makes rich-client undeployment a step by running the parent's undo as its forward action,
 * archiving the rich-client app for the id in "appconfigobj"; its own undo does nothing.
 */
package com.solvavo.middleware.admin.deployment;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class StepRCUnDeploy extends StepRCDeploy {

	public String getName() {
		return "RichClientUndeploy";
	}

	public void doStep(HashMap<String, Object> deploymentContext, HttpServletRequest request, HttpServletResponse response) throws Exception {
		super.unDoStep(deploymentContext, request, response);
	}
	
	public void unDoStep(HashMap<String, Object> deploymentContext, HttpServletRequest request, HttpServletResponse response) throws Exception {
		// There is no undo for undeployment..
	}

}
