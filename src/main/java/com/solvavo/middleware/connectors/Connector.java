/*
 * Contract for calling a backend for one service: execute takes the service definition together
 * with the controller's request and response and returns a Result, and setCallingProcessor passes
 * in the processor that invokes the connector.
 */
package com.solvavo.middleware.connectors;

import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.exceptions.ConnectorInitializationException;
import com.solvavo.middleware.processor.Processor;
import com.solvavo.middleware.registry.vo.Service;

/**
 * Calls the backend of one service type.
 */
public interface Connector {

	/**
	 * The two exception types keep failures to set up the connector apart from failures of the
	 * call itself.
	 */
	Result execute(Service service, DataControllerRequest request, DataControllerResponse response)
			throws ConnectorInitializationException, ConnectorException;

	void setCallingProcessor(Processor processor);
}
