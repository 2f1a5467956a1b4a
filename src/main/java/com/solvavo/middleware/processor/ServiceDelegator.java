/*
 * Looks up the service named by the request's appID and serviceID in the application registry,
 * chooses a connector class from the processor configuration by the service's type, creates it by
 * reflection and keeps its Result as the request attribute results. initConfig must run before
 * execute, because execute reads the configuration that initConfig saves. Each failure is rethrown
 * as a ProcessorException with a code.
 */
package com.solvavo.middleware.processor;

import com.solvavo.middleware.connectors.Connector;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.exceptions.ConnectorInitializationException;
import com.solvavo.middleware.exceptions.ProcessorException;
import com.solvavo.middleware.exceptions.ProcessorInitializationException;
import com.solvavo.middleware.registry.IKonyAppRegistryRead;
import com.solvavo.middleware.registry.vo.Application;
import com.solvavo.middleware.registry.vo.Service;

import org.apache.log4j.Logger;

/**
 * Calls the requested service through the connector configured for its service type, and keeps
 * the connector's result as the request attribute results.
 */
public class ServiceDelegator implements Processor {

	private static final Logger logger = Logger.getLogger(ServiceDelegator.class);

	/**
	 * Maps a service type to a connector class name; it is null until initConfig runs.
	 */
	private Configuration connectors;

	public void initConfig(String processorName, Configuration config) throws ProcessorInitializationException {
		connectors = config;
	}

	public void execute(DataControllerRequest request, DataControllerResponse response) throws ProcessorException {
		// A request that an earlier processor marked as an error is not delegated.
		if (request.getParameter("smserror") != null) {
			return;
		}
		String appID = request.getParameter("appID");
		String serviceID = request.getParameter("serviceID");
		Service service = null;
		try {
			Application application = IKonyAppRegistryRead.InstanceManager.getInstance().getApplication(appID);
			if (application != null) {
				// The loop does not stop at a match, so if ids repeat, the last matching service
				// wins; a service with a null id throws here and is reported as 7001.
				for (Service svc : application.getServices().getService()) {
					if (svc.getId().equals(serviceID)) {
						service = svc;
					}
				}
			}
		} catch (Exception e) {
			throw new ProcessorException("7001", "Unable to read the application registry: " + e.getMessage());
		}
		if (service == null) {
			throw new ProcessorException("7002", "No service " + serviceID + " in application " + appID);
		}
		// The service type is the name that is looked up: a service of type soap needs a config
		// child named soap whose value is a class name.
		String connectorClass = connectors.getProperty(service.getServiceType());
		if (connectorClass == null) {
			throw new ProcessorException("7003", "No connector configured for the service type " + service.getServiceType());
		}
		try {
			// Each call creates a new connector through its no-argument constructor; a class that
			// cannot be found or created ends in the 7004 branch.
			Connector connector = (Connector) Class.forName(connectorClass).newInstance();
			connector.setCallingProcessor(this);
			Result result = connector.execute(service, request, response);
			request.setAttribute("results", result);
		} catch (ConnectorException e) {
			logger.error("Service " + appID + ":" + serviceID + " failed", e);
			// The connector's own error code is passed on unchanged instead of a 70xx code.
			throw new ProcessorException(e.getCode(), e.getMessage());
		} catch (ConnectorInitializationException e) {
			logger.error("Service " + appID + ":" + serviceID + " failed", e);
			throw new ProcessorException(e.getCode(), e.getMessage());
		} catch (ReflectiveOperationException e) {
			logger.error("Connector " + connectorClass + " could not be created", e);
			throw new ProcessorException("7004", "Connector " + connectorClass + " could not be created: " + e);
		}
	}
}
