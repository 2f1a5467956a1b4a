/*
 * Checks that DataControllerImpl runs the processor sequence configured for the request's channel,
 * in the listed order, and turns failures into ControllerException. The controller is initialised
 * from an XML file written to a temp path. Every configured processor is a MarkProcessor that
 * appends its mark to a trace attribute, so the trace spells out which processors ran and in what
 * order.
 */
package com.solvavo.middleware.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.solvavo.middleware.controller.impl.DataControllerImpl;
import com.solvavo.middleware.exceptions.ControllerException;
import com.solvavo.middleware.exceptions.ProcessorException;
import com.solvavo.middleware.processor.Configuration;
import com.solvavo.middleware.processor.Processor;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.Test;

public class DataControllerImplTest {

	/** Appends its configured mark to the request attribute trace; the mark "fail" throws. */
	public static class MarkProcessor implements Processor {
		private String mark;

		public void initConfig(String name, Configuration config) {
			mark = config.getProperty("mark");
		}

		public void execute(DataControllerRequest request, DataControllerResponse response) throws ProcessorException {
			if ("fail".equals(mark)) {
				throw new ProcessorException("99", "failed on purpose");
			}
			// The trace is null before the first processor runs and is treated as empty.
			String trace = (String) request.getAttribute("trace");
			request.setAttribute("trace", (trace == null ? "" : trace) + mark);
			// Copied to the response, where the first test reads it.
			response.setAttribute("trace", request.getAttribute("trace"));
		}
	}

	/**
	 * One processorConfiguration element that names MarkProcessor by class and passes its mark as
	 * a config property.
	 */
	private static String processor(String name, String mark) {
		return "<processorConfiguration name=\"" + name + "\" class=\"" + MarkProcessor.class.getName()
				+ "\"><config><property name=\"mark\" value=\"" + mark + "\"/></config></processorConfiguration>";
	}

	private DataControllerImpl controller() throws Exception {
		// A new temp file for each call, deleted when the JVM exits.
		File file = File.createTempFile("ControllerDef", ".xml");
		file.deleteOnExit();
		// s1 on sms lists C, A, B, so a run yields cab, which shows the listed order is used
		// rather than the definition order A, B, C. s2 on wap runs B and then the failing F.
		String xml = "<dataControllerConfig xmlns=\"config.middleware.solvavo.com\">" + processor("A", "a")
				+ processor("B", "b") + processor("C", "c") + processor("F", "fail")
				+ "<sequenceConfiguration name=\"s1\" channel=\"sms\"><processor>C</processor><processor>A</processor><processor>B</processor></sequenceConfiguration>"
				+ "<sequenceConfiguration name=\"s2\" channel=\"wap\"><processor>B</processor><processor>F</processor></sequenceConfiguration>"
				+ "</dataControllerConfig>";
		Files.write(file.toPath(), xml.getBytes("UTF-8"));
		DataControllerImpl dc = new DataControllerImpl();
		dc.init(file.getPath());
		return dc;
	}

	private static DataControllerRequest request(String channel) {
		HashMap params = new HashMap();
		params.put("channel", channel);
		return DataControllerRequestFactory.newInstance(params);
	}

	@Test
	public void runsTheSequenceOfTheRequestsChannelInOrder() throws Exception {
		DataControllerResponse response = controller().processDataRequest(request("sms"));
		assertEquals("cab", response.getAttribute("trace"));
	}

	@Test
	public void aFailingProcessorOrAnUnknownChannelIsAControllerException() throws Exception {
		DataControllerImpl dc = controller();
		DataControllerRequest request = request("wap");
		try {
			dc.processDataRequest(request);
			fail();
		} catch (ControllerException e) {
			// The processor's message is kept, and the trace b shows that B ran before F threw.
			assertEquals("failed on purpose", e.getMessage());
			assertEquals("b", request.getAttribute("trace"));
		}
		try {
			// web has no sequence configured, so the error message names the channel.
			dc.processDataRequest(request("web"));
			fail();
		} catch (ControllerException e) {
			assertTrue(e.getMessage().contains("web"));
		}
	}
}
