package com.solvavo.middleware.admin.deployment;

import java.util.LinkedList;
import java.util.ListIterator;

/**
 * 
 * Deployment step executor. It can execute the steps sequentially based on the
 * sequence configured.
 * 
 * 
 */
public class DeploymentStepSequence {

	/**
	 * the steps to be executed
	 */
	protected LinkedList<DeploymentStep> steps = new LinkedList<DeploymentStep>();

	/**
	 * Deployment Sequence for uploading application file
	 */
	public static final DeploymentStepSequence UPLOAD_DEP_SEQUENCE = new DeploymentStepSequence()
			.addStep(new StepPrepareArchive()).addStep(
					new StepDeployToAppServer()).addStep(
					new StepRegisterApp()).addStep(new StepRCDeploy())
					.addStep(new StepScrapperDSLDeploy())
					.addStep(new StepUpdateDownloadRegistries());
					
		
	
	/**
	 * Configured sequence of deployment steps
	 */
	public static final DeploymentStepSequence WRUPLD_DEP_SEQUENCE = new DeploymentStepSequence()
			.addStep(new StepWriteArchive())
			.addStep(new StepPrepareArchive()).addStep(
					new StepDeployToAppServer()).addStep(
					new StepRegisterApp()).addStep(new StepRCDeploy())
					.addStep(new StepScrapperDSLDeploy())
					.addStep(new StepUpdateDownloadRegistries());
	

	/**
	 * Configured sequence of deployment steps
	 */
	public static final DeploymentStepSequence DEL_SEQUENCE = new DeploymentStepSequence()
			.addStep(new StepUnRegisterApp()).addStep(
					new StepUnDeployFromAppServer()).addStep(new StepRCUnDeploy()).addStep(new StepUnRegisterFromAppStore());

	/**
	 * Steps are added with addStep in the order they are to run.
	 */
	public DeploymentStepSequence() {
	}

	/**
	 * add step to this deployment execution chain
	 * @param step step to add
	 * @return this sequence
	 */
	public DeploymentStepSequence addStep(DeploymentStep step) {
		// Insertion order is execution order, and rollback walks it backwards. The static
		// sequences are shared, so adding to them changes every later run.
		steps.add(step);
		return this;
	}

	/**
	 * @return iterator List Iterator for the step list
	 */
	public ListIterator<DeploymentStep> iter() {
		// Each call starts a fresh iterator at the first step, so separate runs keep separate
		// positions. The step objects themselves are shared between runs.
		return steps.listIterator();
	}
}
