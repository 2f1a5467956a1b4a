/*
 * Calls one outbound SOAP operation through generated Axis client classes loaded from a configured
 * directory, and turns the reply into a Result. The constructor builds a class loader over the
 * "middleware.genpath" directory. execute reads the service configuration and derives the locator
 * class, port getter and operation method from it through WSUtil, keeping one locator per
 * appID:serviceID in a static map. WSInput then sets headers, properties and arguments, the method
 * is invoked reflectively, and WSOutput and PostProcessUtils build the Result. Session failures
 * and SOAP faults come back as Results with an opstatus code; other failures are thrown as
 * ConnectorException.
 */
package com.solvavo.middleware.connectors.soap;

import com.solvavo.middleware.connectors.Connector;
import com.solvavo.middleware.connectors.logservice.LogService;
import com.solvavo.middleware.connectors.postprocessor.PostProcessUtils;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.dataobject.Param;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.exceptions.ConnectorInitializationException;
import com.solvavo.middleware.processor.Processor;
import com.solvavo.middleware.registry.vo.ConfigParam;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.utilities.ConfigUtility;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.axis.AxisFault;
import org.apache.axis.client.Stub;
import org.apache.log4j.Logger;

/**
 * Executes the call to outbound web service and returns back the results
 * @see Result
 */

public class WebserviceConnector implements Connector {

	private static final Logger logger = Logger.getLogger(WebserviceConnector.class);
	/**
	 * Static, so every connector instance shares it; keys are "appID:serviceID" strings and values
	 * are locator instances, and all access goes through a lock on the map itself.
	 */
	static HashMap serviceLocatorMap = new HashMap();
	/**
	 * Its parent is this class's loader, so by standard parent-first delegation a class is looked
	 * up there before the genpath directory.
	 */
	private ClassLoader classLoader_ =null;

	/**
	 * The "8001" thrown for an empty path is raised inside the try and caught by the handler
	 * below, so callers see the "Not able to get the class loader" message in every failure case.
	 */
	public WebserviceConnector() throws ConnectorInitializationException {

		try {

			final String classpath;
			classpath=ConfigUtility.getProperty("middleware.genpath");

			if (classpath != null && !classpath.equals("")) {

				URL urls[] = new URL[1];
				// A directory's file URI ends in "/", which URLClassLoader reads as a directory of
				// class files rather than a jar.
				urls[0] = new File(classpath).toURI().toURL();
				classLoader_	= URLClassLoader.newInstance(urls, this.getClass().getClassLoader());

			}
			else {
				throw new ConnectorInitializationException("8001", "Connector Configuration Problem.");
			}
		}
		catch (Exception ex) {
			logger.debug(ex.getMessage(), ex);
			throw new ConnectorInitializationException("8001", "Not able to get the class loader");
		}

	}
	/**
	 * Any configuration or lookup failure is thrown before the service is invoked; a session
	 * failure or a SOAP fault is returned as a Result and also stored in the request attribute
	 * "results".
	 */
	public Result execute(Service service,
			DataControllerRequest request,
			DataControllerResponse response) throws ConnectorInitializationException, ConnectorException {

		// The list is flattened into a name-to-value map; if a name appears twice, the later value
		// wins.
		ArrayList<ConfigParam> cparams = service.getServiceConfig().getServiceConfig();
		int sz = cparams.size();
		HashMap serviceConfig = new HashMap();
		for (int i = 0; i < sz; i++) {
			ConfigParam param = cparams.get(i);
			serviceConfig.put(param.getName(), param.getValue());
		}
		
		// The configuration parameters should contain the following mandatory
		// parameters
		// 1. servicename
		// 2. port name
		// 3. operation name
		//

		String serviceName = (String) serviceConfig.get("serviceName");		
		if (serviceName == null || serviceName.trim().equals("")) { throw new ConnectorException(service.getServiceType(), "8003", "serviceName, mandatory field, is not present in ServiceDef"); }
		serviceName = WSUtil.makeClassName(serviceName);
		String wsdlURL = (String) serviceConfig.get("wsdlUrl");
		String portName = (String) serviceConfig.get("portName");
		String opName = (String) serviceConfig.get("operationName");
		String endpointUrl = (String) serviceConfig.get("endpointUrl");

		// Only null is rejected here, so an empty wsdlUrl, portName or operationName passes and
		// fails later, during class or method lookup.
		if (wsdlURL == null
				|| portName == null
				|| opName == null) {
			logger.error("Connector configuration problem. Mandatory parameters are missing");	

			throw new ConnectorInitializationException("8001",
					"Connector Configuration Problem.");
		}


		String appId = request.getParameter("appID");
		String packageName = WSUtil.getPackageName(wsdlURL, appId);

		// For example, package "p" and serviceName "Foo" give "p.FooLocator".
		String serviceLocatorName = packageName + "." + serviceName + "Locator";
		String operationName = WSUtil.makeMethodName(opName);
		Object serviceLocator = null;

		// Concatenation turns a missing parameter into "null", so appID "A1" with no serviceID
		// gives the key "A1:null".
		String serviceLocatorKey = request.getParameter("appID") + ":" + request.getParameter("serviceID");

		// The first call for a key loads and instantiates the locator; later calls reuse it. The
		// map is shared by concurrent requests, so it is read and filled under its lock.
		synchronized (serviceLocatorMap) {
			serviceLocator = serviceLocatorMap.get(serviceLocatorKey);
			if (serviceLocator == null) {
				serviceLocator = getServiceLocator(service, serviceLocatorName, serviceName);
				serviceLocatorMap.put(serviceLocatorKey, serviceLocator);
			}
		}

		WSInput wsinput = new WSInput(classLoader_);		
		// The locator is cached but the port is not: every call gets a new port. It is cast to
		// Stub because WSInput sets headers and properties on the stub.
		Object port = getPort(service, serviceLocator, serviceName, portName);  
		Stub stub = (Stub)port;

		ArrayList<Object> reqParams = null;
		Method operation = getOperation(service, port, portName, operationName);

		// A WSSessionException from any of the three steps skips the steps after it and yields
		// opstatus 6001 with errmsg SESSION_EXPIRED.
		boolean wsSessionFailure = false;
		try {
			wsinput.processHeaders(service, stub, serviceLocator, request, packageName);
			if(logger.isDebugEnabled()) {
				logger.debug("Headers processed "+ serviceName + " port name " + portName + " operation name " + operationName);
			}

			wsinput.processProperties(service, stub, serviceLocator, request, packageName);
			if(logger.isDebugEnabled()) {
				logger.debug("Properties processed "+ serviceName + " port name " + portName + " operation name " + operationName);
			}

			reqParams = wsinput.prepareRequestParams(service, request, packageName, operation);
			if(logger.isDebugEnabled()) {
				logger.debug("Request params processed "+ serviceName + " port name " + portName + " operation name " + operationName);
			}

		} catch (WSSessionException e) {
			wsSessionFailure = true;
		}			

		if (wsSessionFailure) {
			Result result = new Result();				
			result.setParam(new Param("opstatus", "6001", "int"));
			result.setParam(new Param("errmsg", "SESSION_EXPIRED", "string"));

			request.setAttribute("results", result);
			return result;
		}

		// INOUT values go after the request parameters in the argument array, and the same list is
		// passed on to WSOutput. If reqParams is null, inParams stays null, which Method.invoke
		// accepts only for a method with no parameters.
		ArrayList<Object> inoutParams = wsinput.prepareINOUTParams(service, operation, packageName);
		Object inParams[] = null;
		if (reqParams != null) {
			reqParams.addAll(inoutParams);
			inParams = new Object[reqParams.size()];
			reqParams.toArray(inParams);
		}
		Object serviceResult = null;

		try {
			if(logger.isDebugEnabled()) {
				logger.debug("Parameters passed to the service");
				for (int i = 0; inParams != null && i < inParams.length; i++) {
					logger.debug("parameter no "+ i + " value - " + inParams[i]);
				}

				logger.debug("Invoking service "+ serviceName + " port name " + portName + " operation name " + operationName);
			}
			// The elapsed time in milliseconds is handed to LogService as a string.
			long startTime = System.currentTimeMillis();			
			serviceResult = operation.invoke(port, inParams);	
			LogService.logService(request,"com.solvavo.middleware.connectors.soap.WebserviceConnector",""+(System.currentTimeMillis() - startTime));
		}
		catch (IllegalArgumentException ex) {
			logger.error(ex);
			throw new ConnectorException(service.getServiceType(), "8004",
					"Illegal Argument !!!!. operation cannot be invoked for service "
							+ serviceName + " and port " + portName);
		}
		catch (IllegalAccessException iae) {
			logger.error(iae);
			throw new ConnectorException(service.getServiceType(), "8004",
					"Illegal Access !!!!. operation cannot be invoked for service "
							+ serviceName + " and port " + portName);
		}
		catch (InvocationTargetException iae) {
			// The exception thrown by the operation is unwrapped. An AxisFault becomes a Result
			// with opstatus 8005 and its fault code and reason; anything else becomes exception
			// 8018.
			Throwable e = iae.getTargetException();
			logger.error(iae.getMessage(),e);
			if(e instanceof AxisFault) {
				AxisFault af = (AxisFault) e;
				logger.error(af.getFaultCode().getLocalPart() + af.getFaultReason(), af);
				if(logger.isDebugEnabled()) {
					logger.debug("EC = " + af.getFaultCode().getLocalPart());
					logger.debug("Reason = "+ af.getFaultReason());
				}

				Result result = new Result();				
				result.setParam(new Param("opstatus", "8005", "int"));
				result.setParam(new Param("errmsg", af.getFaultCode().getLocalPart() + " " +af.getFaultReason() ,"string"));
				request.setAttribute("results", result);
				return result;
			}

			else {
				if(logger.isDebugEnabled()) {
					iae.printStackTrace();
				}
				throw new ConnectorException(service.getServiceType(), "8018", "Service Invocation Problem " + iae.getMessage());
			}

		}
		if(logger.isDebugEnabled()) {
			logger.debug("serviceResult = "+ serviceResult);
		}
		WSOutput wsoutput = new WSOutput();
		// opstatus 0 is added after output conversion, then the result goes through
		// post-processing with the flattened configuration map.
		Result result = wsoutput.processOutput(service, request, serviceResult, inoutParams, operation);
		result.setParam(new Param("opstatus", "0", "int"));

		if (result != null) {
			result = PostProcessUtils.execute(serviceConfig, result, request, response);						
		}			

		return result;		
	}

	/**
	 * Loads and initialises the locator class through classLoader_ and creates an instance with
	 * its no-argument constructor. A missing class maps to 8006 and a failed instantiation to
	 * 8012.
	 */
	private Object getServiceLocator(Service service, String serviceLocatorName, String serviceName) throws ConnectorException {
		Class serviceLocatorClass = null;
		Object serviceLocator = null;
		try {
			serviceLocatorClass = Class.forName(serviceLocatorName, true, classLoader_);
		}
		catch (ClassNotFoundException cfe) {
			logger.error("ClassNotFound ", cfe);
			throw new ConnectorException(service.getServiceType(), "8006",
					"service Locator cannot be loaded "
							+ serviceLocatorName);
		}

		try {
			serviceLocator = serviceLocatorClass.newInstance();
		}
		catch (IllegalAccessException iae) {
			iae.printStackTrace();
			throw new ConnectorException(service.getServiceType(), "8012",
					"Illegal Access !!!!. service Locator instance cannot be created for service "
							+ serviceName);
		}
		catch (InstantiationException iae) {
			iae.printStackTrace();
			throw new ConnectorException(service.getServiceType(), "8012",
					"Instance can not be created !!! service Locator instance cannot be created for service "
							+ serviceName);
		}
		return serviceLocator;
	}

	/**
	 * Calls the locator's no-argument getter named "get" plus the port name, so portName "FooPort"
	 * calls getFooPort(); a missing getter or a failed call maps to 8012.
	 */
	private Object getPort(Service service, Object serviceLocator, String serviceName, String portName) throws ConnectorException {
		Method getPort = null;
		Object port = null;
		try {
			getPort = serviceLocator.getClass().getMethod("get" + portName,
					null);
		}
		catch (NoSuchMethodException cfe) {
			throw new ConnectorException(service.getServiceType(), "8012",
					"Cannot get the port binding for port name " + portName);
		}

		try {
			port = getPort.invoke(serviceLocator, null);
		}
		catch (IllegalAccessException iae) {
			iae.printStackTrace();
			throw new ConnectorException(service.getServiceType(), "8012",
					"Illegal Access !!!!. port cannot be created for service "
							+ serviceName + " and port " + portName);
		}
		catch (InvocationTargetException iae) {
			iae.printStackTrace();
			throw new ConnectorException(service.getServiceType(), "8012",
					"Illegal Access !!!!. port cannot be created for service "
							+ serviceName + " and port " + portName);
		}
		return port;
	}

	/**
	 * Only methods declared on the port's own class are searched, by name alone. If the name is
	 * overloaded, the last match in getDeclaredMethods order wins, and that order is unspecified.
	 */
	private Method getOperation(Service service, Object port, String portName, String operationName) throws ConnectorException {
		Method operation = null;
		Method[] methods = port.getClass().getDeclaredMethods();
		int size = methods.length;
		for(int i = 0; i < size; i++) {
			if(methods[i].getName().equals(operationName)) {
				operation = methods[i];				
			}
		}

		if(operation == null) {
			throw new ConnectorException(service.getServiceType(), "8008",
					"Cannot get the operation " + operationName + " from port binding " + portName);
		}

		return operation;
	}

	/**
	 * No-op; the processor is not kept.
	 */
	public void setCallingProcessor(Processor processor) {}
}
