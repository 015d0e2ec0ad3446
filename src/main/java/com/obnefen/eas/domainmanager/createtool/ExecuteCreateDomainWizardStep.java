package com.obnefen.eas.domainmanager.createtool;

import java.awt.Container;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * This step executes the create domain command.
 */
public class ExecuteCreateDomainWizardStep extends AbstractWizardChildAgent {
	public static final String TITLE = "Creating new J2EE management domain";

	/**
	 * The step's name is the same string as its title.
	 */
	public ExecuteCreateDomainWizardStep() {
		setName(TITLE);
	}

	class Presentation {
		JTextArea text = new JTextArea();
		JScrollPane scrollPane = new JScrollPane(text);
	}

	Presentation presentation;

    protected void createPresentation() {
        presentation = new Presentation();
    }

	public Container getPresentation() {
        return presentation.scrollPane;
    }

	public String getTitle() {
		return TITLE;
	}

	protected void doStart() {
		super.doStart();
		// This is the last step, so Next stays disabled.
		getWizardAgent().enableNextButton(false);
	}

	/**
	 * Invoker runs on its own thread so the Swing event thread stays free to show and repaint this
	 * step's panel. Invoker waits one second before executing the command.
	 */
	protected void afterStart() {
		final CreateDomainCommand cmd = (CreateDomainCommand)getWizardAgent().getCommand();

		class Invoker implements Runnable {
			CreateDomainCommand cmd;
			Invoker(CreateDomainCommand cmd) {
				this.cmd = cmd;
			}
			public void run() {
				try { Thread.sleep(1000); } catch (Exception e) {}
				cmd.execute();
			}
		}

		new Thread(new Invoker(cmd)).start();
	}
}
