/*
 * Parses the controller definition file into processor and sequence configurations, creates each
 * processor by class name and initializes it with its configuration. For each request it picks the
 * sequence for the request's channel and runs that sequence's processors in order against one
 * shared response. init fills local maps and swaps them in only when the whole load succeeded, so
 * a failed init keeps the previous setup. Processors are created once per loaded file and reused
 * for every request.
 */
package com.solvavo.middleware.controller.impl;

import com.solvavo.middleware.config.DataControllerConfigDocument;
import com.solvavo.middleware.config.DataControllerConfigDocument.DataControllerConfig.ProcessorConfiguration;
import com.solvavo.middleware.config.DataControllerConfigDocument.DataControllerConfig.SequenceConfiguration;
import com.solvavo.middleware.controller.DataController;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.exceptions.ControllerException;
import com.solvavo.middleware.exceptions.ControllerInitializationException;
import com.solvavo.middleware.exceptions.ProcessorException;
import com.solvavo.middleware.processor.Configuration;
import com.solvavo.middleware.processor.Processor;

import java.io.File;
import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * The data controller, configured from a controller definition file: it builds each processor
 * once and runs the sequence of the request's channel.
 */
public class DataControllerImpl implements DataController {

	private static final Logger logger = Logger.getLogger(DataControllerImpl.class);

	/**
	 * The last file loaded successfully; a later init with the same name returns at once, even if
	 * the file has changed since.
	 */
	private String configFile;

	private HashMap sequenceConfig = new HashMap();

	private HashMap processorConfig = new HashMap();

	private HashMap<String, Processor> processors = new HashMap<String, Processor>();

	public synchronized void init(String file) throws ControllerInitializationException {
		// A null file throws NullPointerException here.
		if (file.equals(configFile)) {
			return;
		}
		HashMap sequences = new HashMap();
		HashMap configs = new HashMap();
		HashMap<String, Processor> instances = new HashMap<String, Processor>();
		try {
			DataControllerConfigDocument doc = DataControllerConfigDocument.Factory.parse(new File(file));
			for (ProcessorConfiguration procCfg : doc.getDataControllerConfig().getProcessorConfigurationArray()) {
				// getClass1 gives the processor's class name. The class needs an accessible no-arg
				// constructor and must implement Processor, otherwise the exception is caught
				// below and the load aborts.
				Processor processor = (Processor) Class.forName(procCfg.getClass1()).newInstance();
				processor.initConfig(procCfg.getName(), new Configuration(procCfg.getConfig()));
				// If two processors share a name, the later entry replaces the earlier one in both
				// maps.
				configs.put(procCfg.getName(), procCfg);
				instances.put(procCfg.getName(), processor);
			}
			for (SequenceConfiguration seqCfg : doc.getDataControllerConfig().getSequenceConfigurationArray()) {
				sequences.put(seqCfg.getName(), seqCfg);
			}
		} catch (Exception e) {
			logger.error("Unable to initialize the controller from " + file, e);
			throw new ControllerInitializationException("1001", "Unable to initialize the controller from " + file
					+ ": " + e.getMessage());
		}
		sequenceConfig = sequences;
		processorConfig = configs;
		processors = instances;
		configFile = file;
	}

	public ProcessorConfiguration getProcessorConfiguration(String name) throws ControllerException {
		ProcessorConfiguration procCfg = (ProcessorConfiguration) processorConfig.get(name);
		if (procCfg == null) {
			throw new ControllerException("1002", "No processor configured as " + name);
		}
		return procCfg;
	}

	/**
	 * Runs, in order, the processors of the sequence whose channel is the request's channel.
	 */
	public DataControllerResponse processDataRequest(DataControllerRequest request) throws ControllerException {
		String channel = request.getParameter("channel");
		SequenceConfiguration sequence = null;
		// If several sequences share a channel, the last one met wins, and HashMap iteration order
		// is unspecified. A null channel matches none, and the request fails with code 1003.
		for (Object seq : sequenceConfig.values()) {
			if (((SequenceConfiguration) seq).getChannel().equals(channel)) {
				sequence = (SequenceConfiguration) seq;
			}
		}
		if (sequence == null) {
			throw new ControllerException("1003", "No sequence configured for the channel " + channel);
		}
		DataControllerResponse response = new DataControllerResponse();
		// Processors run in the order the sequence lists them, so each sees the request and
		// response attributes set by the ones before it.
		for (String name : sequence.getProcessorArray()) {
			Processor processor = processors.get(name);
			if (processor == null) {
				throw new ControllerException("1002", "No processor configured as " + name);
			}
			try {
				processor.execute(request, response);
			} catch (ProcessorException e) {
				// The processor's code and message are carried over, so callers see the
				// processor's own error code.
				throw new ControllerException(e.getCode(), e.getMessage());
			}
		}
		return response;
	}

	/**
	 * Returns the live map that processDataRequest reads from.
	 */
	public HashMap getSequenceConfig() {
		return sequenceConfig;
	}

	public HashMap getProcessorConfig() {
		return processorConfig;
	}
}
