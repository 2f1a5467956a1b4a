/*
 * Defines one step of a controller sequence: it receives its named configuration through
 * initConfig, then handles requests and responses through execute.
 */
package com.solvavo.middleware.processor;

import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.exceptions.ProcessorException;
import com.solvavo.middleware.exceptions.ProcessorInitializationException;

/**
 * One step of a controller sequence.
 */
public interface Processor {

	void initConfig(String processorName, Configuration config) throws ProcessorInitializationException;

	/**
	 * Failures surface as ProcessorException, which keeps the code the implementation gives it.
	 */
	void execute(DataControllerRequest request, DataControllerResponse response) throws ProcessorException;
}
