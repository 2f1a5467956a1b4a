/*
 * Turns a WSDL into compiled proxy classes. It derives a package name from the WSDL and
 * application id, then runs WSDL2 to write Java sources under the directory named by the
 * middleware.genpath property. It then lists the .java files in that package's folder and compiles
 * them in-process with javac into the same directory, using a classpath of jars from the
 * middleware home.
 */
package com.solvavo.middleware.connectors.soap;

import com.solvavo.middleware.common.MiddlewareValidationListener;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.utilities.ConfigUtility;
import com.sun.tools.javac.Main;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Generates proxy classes for a WSDL with WSDL2 into the configured genpath, then compiles them there with javac.
 */
public class WSClassGen {

	/**
	 * Prefix built from the middleware home; the javac classpath below resolves each jar under its
	 * lib folder.
	 */
	public static final String MIDDLEWARE_BASE= MiddlewareValidationListener.MIDDLEWARE_HOME+"/";
	public static final String MIDDLEWARE_GENCLASSES_PATH ="middleware.genpath";
	private static final Logger logger =
		       Logger.getLogger(WSClassGen.class);

	
	public void generateWSDLClasses(String wsdl,String appId)throws Exception
	{
		String packageName=WSUtil.getPackageName(wsdl,appId);
		//create output directory structure for the wsdl
		String outPutdir=ConfigUtility.getProperty(MIDDLEWARE_GENCLASSES_PATH);
		// A missing or empty genpath stops the method before any generation is attempted.
		if (outPutdir==null || outPutdir.equals(""))
			throw new Exception("Value for middleware.genpath is missing. Please configure");
		File file =new File(outPutdir);
		// mkdir creates only the last level of the path and returns false when it already exists,
		// so the debug line appears only on first creation.
		if (file.mkdir())
			if (logger.isDebugEnabled())
			logger.debug(outPutdir+" is created");
		//Generate classes from wsdl into the output dir
		String[] args = {"-o", outPutdir, "-a", "-p", packageName,wsdl};
		// A WSDL2 failure is 8002, so sources left from an earlier run are not compiled in its place.
		try
		{
			WSDL2.main(args);
		}catch (Exception e)
		{
			logger.error(e.getMessage(),e);
			throw new ConnectorException("webserviceConnector","8002","Cannot generate soap proxy classes for the WSDL");
		}
		//compile classes using javac and store into the directory
		String srcLocation=outPutdir+"/"+packageName.replace('.','/');
		if (logger.isDebugEnabled())
		logger.debug(srcLocation);
		System.out.println("SRC Location = "+srcLocation);
		File dir = new File(srcLocation);
		// list yields null when that folder does not exist or is not a directory, which leads to
		// the final else branch.
		String[] fileNames = dir.list(new JavaFilter());
		
		String base= MIDDLEWARE_BASE;
		System.out.println("mw base Location = "+base);
		if (base==null || base.equals(""))
			throw new Exception("Value for middleware.home environment variable (-Dmiddleware.home option to the java vm) is missing. Please configure");
		String pathSeparator=System.getProperty("path.separator");
		
		// Entries are joined with the platform path separator, ':' on Unix-like systems and ';' on
		// Windows.
		String classpath=base+"/lib/wsdl4j-1.5.1.jar"+pathSeparator+ base+"/lib/saaj.jar"+pathSeparator+
		                 base+"/lib/log4j-1.2.8.jar"+pathSeparator+base+"/lib/jaxrpc.jar"+pathSeparator+base+"/lib/commons-logging-1.0.4.jar"+pathSeparator+base+
		                 "/lib/commons-discovery-0.2.jar"+pathSeparator+ base+"/lib/axis-ant.jar"+pathSeparator+ base+"/lib/axis.jar" ;
		
		List javacArgs=new ArrayList();
		javacArgs.add("-verbose");
		javacArgs.add("-classpath");
		javacArgs.add(classpath);
		javacArgs.add("-d");
		// -d puts the compiled classes under the genpath root in package folders, next to their
		// sources.
		javacArgs.add(outPutdir);
		
		if (fileNames!=null)
		{
			for (int i = 0; i < fileNames.length; i ++)
			{
				String fName=srcLocation+"/"+fileNames[i];
				javacArgs.add(fName);
			}
			String []options=new String[javacArgs.size()];
			 options = (String[])javacArgs.toArray(options);
			
			//invoke javac	
			try
			{
				// A nonzero javac result and any exception from the compile call both end as the
				// same ConnectorException with code 8002.
				if (Main.compile(options) != 0)
					throw new ConnectorException("webserviceConnector","8002","Cannot generate soap proxy classes for the WSDL");
			}catch (Exception e)
			{
				logger.error(e.getMessage(),e);
				throw new ConnectorException("webserviceConnector","8002","Cannot generate soap proxy classes for the WSDL");
			}
			
			
		}
		else
			throw new ConnectorException("webserviceConnector","8002","No java files generated ");
		
	}
}
