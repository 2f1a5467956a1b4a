/*
 * Subclass of Axis WSDL2Java that repeats its argument handling: it parses the options, validates
 * them, then runs the generator on the WSDL URI, reporting failures as exceptions.
 */
package com.solvavo.middleware.connectors.soap;

import java.util.List;

import org.apache.axis.utils.CLArgsParser;
import org.apache.axis.utils.CLOption;
import org.apache.axis.wsdl.WSDL2Java;

/**
 * Runs Axis's WSDL2Java with the given arguments, like its command line but without exiting the
 * virtual machine.
 */
public class WSDL2 extends WSDL2Java {

	public static void main(String[] args) {
		try {
			new WSDL2().generate(args);
		} catch (Exception e) {
			// The cause is kept so that the underlying Axis error stays visible to the caller.
			throw new RuntimeException("WSDL2Java failed: " + e.getMessage(), e);
		}
	}

	private void generate(String[] args) throws Exception {
		// options, parser and wsdlURI are fields inherited from WSDL2Java.
		CLArgsParser argsParser = new CLArgsParser(args, options);
		if (argsParser.getErrorString() != null) {
			throw new IllegalArgumentException(argsParser.getErrorString());
		}
		List clOptions = argsParser.getArguments();
		for (int i = 0; i < clOptions.size(); i++) {
			parseOption((CLOption) clOptions.get(i));
		}
		validateOptions();
		parser.run(wsdlURI);
	}
}
