package com.solvavo.middleware.admin.deployment;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 *Interface for all deployment steps
 *
 */
interface DeploymentStep {
	/**
	 * A step fails by throwing from doStep. DeploymentManager may then call unDoStep on that same
	 * step, so unDoStep must cope with a doStep that only partly ran.
	 */
	int FAILURE_STATUS = -1;
	int SUCCESS_STATUS = 0;

/**
 * return name of the step
 * @return name of the step
 */
public String getName();

/**
 * performs any action for a deployment step
 *
 * @param deploymentContext deployment context
 * @param request http request
 * @param response http response
 * @throws Exception any exceptions thrown while executing a step
 */
public void doStep(HashMap<String, Object> deploymentContext, HttpServletRequest request,
			HttpServletResponse response) throws Exception;

/**
 * performs an action which complements to action in doStep
 *
 * @param deploymentContext deployment context
 * @param request http request
 * @param response http response
 * @throws Exception any exceptions thrown while executing a rollback step
 */
public void unDoStep(HashMap<String, Object> deploymentContext, HttpServletRequest request,
			HttpServletResponse response) throws Exception;

}
