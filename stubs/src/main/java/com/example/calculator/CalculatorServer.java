/*
 * Stand-in for outside code that cannot be had: a SOAP backend. It serves the calculator web
 * service with Axis's SimpleAxisServer, deployed by calculator.wsdd beside this class, at
 * http://localhost:<port>/axis/services/Calculator (WSDL: the same URL with ?wsdl).
 */
package com.example.calculator;

import java.io.InputStream;
import java.net.ServerSocket;

import org.apache.axis.configuration.FileProvider;
import org.apache.axis.transport.http.SimpleAxisServer;
import org.apache.log4j.Logger;

/**
 * Runs the calculator service. Usage: CalculatorServer &lt;port&gt;; port 0 takes a free port.
 */
public class CalculatorServer {

	private static final Logger logger = Logger.getLogger(CalculatorServer.class);

	private SimpleAxisServer server;

	/**
	 * Starts serving on the port and returns the port served.
	 */
	public int start(int port) throws Exception {
		InputStream wsdd = CalculatorServer.class.getResourceAsStream("calculator.wsdd");
		server = new SimpleAxisServer();
		server.setMyConfig(new FileProvider(wsdd));
		server.setServerSocket(new ServerSocket(port));
		server.start(true);
		int served = server.getServerSocket().getLocalPort();
		logger.info("Calculator service at http://localhost:" + served + "/axis/services/Calculator");
		return served;
	}

	public void stop() {
		server.stop();
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 1) {
			System.err.println("Usage: CalculatorServer <port>");
			System.exit(1);
		}
		new CalculatorServer().start(Integer.parseInt(args[0]));
		// the server thread is a daemon; keep the virtual machine running
		Thread.currentThread().join();
	}
}
