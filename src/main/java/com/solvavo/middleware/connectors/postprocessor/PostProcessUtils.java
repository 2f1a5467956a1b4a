package com.solvavo.middleware.connectors.postprocessor;

import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.ConnectorException;

import java.util.Map;

/**
 * Passes a connector's result through the service's post processor, when it names one.
 */
public class PostProcessUtils {

	/**
	 * The class named by the service config param postprocessor has a public
	 * execute(Result, DataControllerRequest, DataControllerResponse) returning the result.
	 */
	public static Result execute(Map serviceConfig, Result result, DataControllerRequest request,
			DataControllerResponse response) throws ConnectorException {
		String className = (String) serviceConfig.get("postprocessor");
		if (className == null || className.trim().equals("")) {
			return result;
		}
		try {
			Object postProcessor = Class.forName(className.trim()).newInstance();
			return (Result) postProcessor.getClass()
					.getMethod("execute", Result.class, DataControllerRequest.class, DataControllerResponse.class)
					.invoke(postProcessor, result, request, response);
		} catch (Exception e) {
			throw new ConnectorException("postprocessor", "8019", "Post processing failed in " + className + ": " + e);
		}
	}
}
