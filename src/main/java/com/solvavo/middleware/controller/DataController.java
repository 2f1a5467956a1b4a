/*
 * Contract for a controller that is initialized from a configuration file, exposes processor
 * configurations by name and processes requests. InstanceManager holds a single DataControllerImpl
 * created at class load and returns it to every caller.
 */
package com.solvavo.middleware.controller;

import com.solvavo.middleware.config.DataControllerConfigDocument;
import com.solvavo.middleware.controller.impl.DataControllerImpl;
import com.solvavo.middleware.exceptions.ControllerException;
import com.solvavo.middleware.exceptions.ControllerInitializationException;

/**
 * Runs a channel's sequence of processors over a request.
 */
public interface DataController {

	void init(String file) throws ControllerInitializationException;

	DataControllerConfigDocument.DataControllerConfig.ProcessorConfiguration getProcessorConfiguration(String name)
			throws ControllerException;

	DataControllerResponse processDataRequest(DataControllerRequest request) throws ControllerException;

	/**
	 * Hands out the one controller.
	 */
	public static class InstanceManager {

		/**
		 * Created eagerly and final, so every caller shares one controller and the state loaded by
		 * its init.
		 */
		private static final DataController instance = new DataControllerImpl();

		public static DataController getInstance() {
			return instance;
		}
	}
}
