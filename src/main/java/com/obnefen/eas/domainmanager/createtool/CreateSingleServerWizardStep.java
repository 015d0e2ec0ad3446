/*
 * Collects the name of one server and, when the step stops, adds it to the wizard's shared
 * CreateDomainCommand. A document listener on the text field runs after every edit: it enables
 * Next only while the text is non-empty and copies the text into serverName. doStart disables
 * Next, so the wizard cannot move on until a name is typed. doStop reads the command type that an
 * earlier step chose, and uses it to pick the flag passed with the server definition.
 */
package com.obnefen.eas.domainmanager.createtool;

import dk.allavan.pac.swing.Form;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;

import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Create a single server in a new domain
 */
public class CreateSingleServerWizardStep extends AbstractWizardChildAgent {
	public static final String TITLE = "Create Server";
	public static final String NAME = "CreateSimpleServer";

	String serverName;

	public CreateSingleServerWizardStep() {
		setName(NAME);
	}

	class Presentation {
		JPanel panel;
		JTextField serverNameField;

		Presentation() {
			panel = new JPanel(new BorderLayout());

			// The label array and the component array go to Form together, with one label for the
			// one field.
			String s[] = new String[] {"Server name:"};
			serverNameField = new JTextField();
			serverNameField.getDocument().addDocumentListener(new TextFieldDocumentListener());

			Component c[] = new Component[] {serverNameField};
			Form f = new Form(s, c);

			panel.add(f, BorderLayout.CENTER);
		}

		class TextFieldDocumentListener implements DocumentListener {
			/**
			 * All three document callbacks go to the same handler, so inserting text, removing
			 * text and attribute changes all check the field again.
			 */
			public void changedUpdate(DocumentEvent e) {
				handleServerNameUpdate();
			}

			public void insertUpdate(DocumentEvent e) {
				handleServerNameUpdate();
			}

			public void removeUpdate(DocumentEvent e) {
				handleServerNameUpdate();
			}

			void handleServerNameUpdate() {
				// Typing "a" enables Next and stores "a". Deleting back to "" disables Next and
				// stores "", which doStop then skips.
				String serverName = serverNameField.getText();
				if (serverName != null && serverName.length() > 0)
					getWizardAgent().enableNextButton(true);
				else
					getWizardAgent().enableNextButton(false);

				setServerName(serverName);
			}

		}
	}

	/**
	 * The stored name is read only by doStop.
	 */
	void setServerName(String name) {
		this.serverName = name;
	}

	CreateDomainCommand getCommand() {
		return (CreateDomainCommand)getWizardAgent().getCommand();
	}

	/**
	 * Points the wizard at the applications step but turns Next off. The document listener turns
	 * it back on once the field holds text.
	 */
	protected void doStart() {
		getWizardAgent().setNext("Choos Applications to install");
		getWizardAgent().enableNextButton(false);
		getWizardAgent().setNextButtonTitle(">");
	}

	/**
	 * A server def is added only when the step stops with a non-empty name. Adding to an existing
	 * domain uses the flag false; the initial server of a new domain uses true.
	 */
	protected void doStop() {
		super.doStop();

		// Add the server
		if (this.serverName != null && serverName.length() > 0) {
			// Any type other than ADD_SERVER_TO_DOMAIN, such as SINGLE_SERVER_DOMAIN, takes the
			// else branch with the flag true.
			if (getCommand().getCommandType() == CreateDomainCommand.ADD_SERVER_TO_DOMAIN) {
				getCommand().addServerDef(serverName, false);
			}
			else {
				getCommand().addServerDef(serverName, true);
			}
		}
	}

	protected void createPresentation() {
		presentation = new Presentation();
	}

	/**
	 * Stays null until createPresentation runs, so getPresentation depends on that call coming
	 * first.
	 */
	Presentation presentation;

	public Container getPresentation() {
        return presentation.panel;
    }

	public String getTitle() {
		return TITLE;
	}
}
