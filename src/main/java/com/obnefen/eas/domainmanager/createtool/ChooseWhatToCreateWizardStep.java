/*
 * Shows the wizard's opening choice as two radio buttons, and records that choice on the shared
 * CreateDomainCommand the wizard agent holds. The Presentation builds the widgets, and one
 * listener class reacts to clicks on either button. Choosing a new domain sets the command type
 * and points the wizard at the "Choose Domain Type" step. Choosing to add a server only changes
 * the command type. Each time the step starts, doStart sets the new-domain defaults again and
 * enables Next.
 */
package com.obnefen.eas.domainmanager.createtool;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * The first page in the CreateDomainWizard. Allows the user to sellect between
 * creating a new domain or adding a new server to an existing one.
 */
public class ChooseWhatToCreateWizardStep extends AbstractWizardChildAgent {
	static String TITLE = "Choose what to create";
	Presentation presentation;

	/**
	 * Built by createPresentation. Its listener calls the outer step's getWizardAgent and
	 * getCreateDomainCommand, so the step must be attached to a wizard before a button is clicked.
	 */
	class Presentation {
		JPanel mainPanel = new JPanel(new BorderLayout());
		JRadioButton createNewDomain;
		JRadioButton addNewServer;

		Presentation() {
			// The ButtonGroup makes the two buttons mutually exclusive. createNewDomain starts
			// selected, which matches the command type doStart sets.
			ButtonGroup bg = new ButtonGroup();
			createNewDomain = new JRadioButton("Create new domain");
			createNewDomain.addActionListener(new RadioButtonActionListener());
			createNewDomain.setSelected(true);
			bg.add(createNewDomain);
			addNewServer = new JRadioButton("Add new server to existing domain");
			addNewServer.addActionListener(new RadioButtonActionListener());
			addNewServer.setSelected(false);
			bg.add(addNewServer);

			// The glue above and below the buttons keeps them vertically centred in the CENTER
			// region.
			Box radioBox = Box.createVerticalBox();
			radioBox.add(Box.createVerticalGlue());
			radioBox.add(createNewDomain);
			radioBox.add(addNewServer);
			radioBox.add(Box.createVerticalGlue());
			radioBox.setBorder(BorderFactory.createLineBorder(Color.BLACK));
			mainPanel.add(radioBox, BorderLayout.CENTER);
		}

		class RadioButtonActionListener implements ActionListener {
			public void actionPerformed(ActionEvent e) {
				// Both buttons share this listener class, so the source is matched by identity to
				// tell them apart.
				if (e.getSource() == createNewDomain) {
					getWizardAgent().setNext("Choose Domain Type");
					getCreateDomainCommand().setCommandType(CreateDomainCommand.SINGLE_SERVER_DOMAIN);
				}
				else if (e.getSource() == addNewServer) {
					getCreateDomainCommand().setCommandType(CreateDomainCommand.ADD_SERVER_TO_DOMAIN);
				}
			}
		}

	}

    protected void createPresentation() {
        presentation = new Presentation();
    }

	public Container getPresentation() {
        return presentation.mainPanel;
    }

	public String getTitle() {
		return TITLE;
	}

	/**
	 * Enables Next with the title ">" and targets "Choose Domain Type" with a single-server
	 * command, so Next works before any button is clicked.
	 */
	protected void doStart() {
		super.doStart();
		getWizardAgent().setNextButtonTitle(">");
		getWizardAgent().enableNextButton(true);
		getWizardAgent().setNext("Choose Domain Type");
		getCreateDomainCommand().setCommandType(CreateDomainCommand.SINGLE_SERVER_DOMAIN);
	}

	/**
	 * The cast assumes the wizard holds a CreateDomainCommand, as CreateDomainWizardAgent sets up
	 * in createChildren.
	 */
	CreateDomainCommand getCreateDomainCommand() {
		return (CreateDomainCommand)getWizardAgent().getCommand();
	}
}
