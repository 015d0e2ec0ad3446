package com.obnefen.eas.domainmanager.createtool;

import java.util.Properties;

/**
 * The agent for the domain create wizard.
 */
public class CreateDomainWizardAgent extends WizardAgent {
	ChooseDomainTypeWizardStep chooseDomainType;
	ChooseWhatToCreateWizardStep chooseWhatToCreate;

	protected void createChildren() {
		super.createChildren();

		// The command must exist before the steps run, since each step reads it through
		// getWizardAgent().getCommand(). It starts with empty properties.
		CreateDomainCommand createDomainCommand = new CreateDomainCommand(new Properties());
		setCommand(createDomainCommand);

		chooseDomainType = new ChooseDomainTypeWizardStep();
		chooseWhatToCreate = new ChooseWhatToCreateWizardStep();

		// Add steps
		add(chooseWhatToCreate);
		add(chooseDomainType);
		add(new ChooseApplicationsToInstallWizardStep());
		add(new CreateSingleServerWizardStep());
		add(new ExecuteCreateDomainWizardStep());
	}

	/**
	 * nextAgent is set before super.doStart() so the wizard opens on chooseWhatToCreate.
	 */
	protected void doStart() {
		// Start in the chooseWhatToCreate step
		nextAgent = chooseWhatToCreate;
		super.doStart();
	}

	protected boolean getStartChildren() {
		// Children are not started together with the wizard
		return false;
	}
}
