/*
 * Runs a DeploymentStepSequence in order against one shared context map, through which steps pass
 * the archive, the app config, the extract directory and a running report. Each step's name and
 * outcome are appended to the report StringBuffer. On a failure the steps already reached can be
 * undone in reverse order. StepReport runs after the loop to send the report.
 */
package com.solvavo.middleware.admin.deployment;

import java.io.File;
import java.util.HashMap;
import java.util.ListIterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * This class manages all deployment steps by executing the DeploymentStepSequence.
 * 
 * 
 */
public class DeploymentManager {
	private static final String STEP = "Step: ";
	static final String NEWLINE = "<BR/>";

	private static final Logger logger = Logger.getLogger("com.solvavo.middleware.admin.DeploymentManager.class");

	/**
	 * Archive to deploy
	 */
	public static final String ARCHIVE_TO_DEPLOY = "archiveToDeploy";

	/**
	 * App config object
	 */
	public static final String APPCONFIGOBJ = "appconfigobj";

	/**
	 * Temp dir
	 */
	public static final String EXTRACTDIR = "tempextractdir";

	/**
	 * status of overall deployment process
	 */
	public static final String REPORT = "report";
	
	private final static boolean isDebug = logger
			.isDebugEnabled();

	/**
	 * Executes the steps of the given sequence, optionally rolling back on the
	 * first failure, and finally sends the deployment report.
	 */
	public static void execute(HttpServletRequest request,
			HttpServletResponse response, HashMap<String, Object> initialCtxt,
			final DeploymentStepSequence stepSeq, boolean rollbackOnError) {
		logger.debug("Starting executing the Deployment Manager.");
		ListIterator<DeploymentStep> stepIter = stepSeq.iter();
		DeploymentStep step = null;

		// The caller's map is used as is, so keys put in before the call are visible to every step
		// and the caller sees what steps add.
		HashMap<String, Object> deploymentContext = initialCtxt == null ? new HashMap<String, Object>()
				: initialCtxt;

		StringBuffer reportBuf = (StringBuffer) deploymentContext.get(REPORT);
		if (reportBuf == null) {
			deploymentContext.put(REPORT, new StringBuffer(512));
		}

		// Read back so reportBuf is the buffer stored in the map, whether it was passed in or just
		// created.
		reportBuf = (StringBuffer) deploymentContext.get(REPORT);

		outer: for (; stepIter != null && stepIter.hasNext();) {
			step = stepIter.next();

			reportBuf.append(STEP + step.getName()).append(NEWLINE);
			try {
				step.doStep(deploymentContext, request, response);
				reportBuf.append(STEP + step.getName() + " success").append(
						NEWLINE);
			} catch (Throwable t) {
				logger.error("Exception caught while executing " + step.getName()
						+ ". Message :" + t.getMessage(), t);
				reportBuf.append(STEP + step.getName() + " failed(Message : ")
						.append(t.getMessage()).append(")").append(NEWLINE);
				logger.error("Error while executing Deployment Step..Rolling back..", t);
				t.printStackTrace();
				// Without rollback the failure is only recorded and the loop goes on with the next
				// step. With rollback, previous() first returns the step that just failed, so it
				// is undone too; for steps A, B, C failing in C, the undo order is C, B, A.
				if (rollbackOnError) {
					reportBuf.append("Start roll back...").append(NEWLINE);
					while (stepIter.hasPrevious()) {
						step = stepIter.previous();
						reportBuf.append("Rollback Step: " + step.getName())
								.append(NEWLINE);
						try {
							step.unDoStep(deploymentContext, request, response);
							reportBuf.append(
									"Rollback Step: " + step.getName()
											+ " success").append(NEWLINE);
						} catch (Throwable e) {
							reportBuf.append(
									"Rollback Step: " + step.getName()
											+ " failed(Message : ").append(
									e.getMessage()).append(")")
									.append(NEWLINE);
							logger.error("Error while rolling back step..", e);
						}
					}
					break outer;
				}
			}
		}

		try {
			// An error from the report step is logged and not passed on.
			new StepReport().doStep(deploymentContext, request, response);
		} catch (Exception e) {
			logger.error("Error in sending deployment report", e);
		}
	}

	/**
	 * Keeps what follows the last platform separator; with none, lastIndexOf gives -1 and the
	 * whole path is returned, as app.war for /tmp/x/app.war on Unix.
	 */
	static protected String extractFileName(String filePath) {
		return filePath.substring(filePath.lastIndexOf(File.separatorChar) + 1,
				filePath.length());
	}

	/**
	 * Extract extension: everything after the first dot of the file name.
	 * @param fileName name of archive file
	 * @return extension
	 */
	public static String extractExtension(String fileName){
		// Cuts at the first dot, so app.v2.war gives v2.war; a name without a dot comes back
		// whole.
		return fileName.substring(fileName.indexOf(".") + 1,
				fileName.length());
	}
}
