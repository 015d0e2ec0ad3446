/*
 * Opens the domain tool's main window and hosts the create-domain wizard inside it. createChildren
 * adds a CreateDomainWizardAgent as a child and keeps a reference to it. beforeStart places the
 * wizard's panel in the frame. doStart centres the frame, disposes the splash screen and shows the
 * frame. Closing the window stops and destroys the agent, and afterDestroy then exits the JVM.
 */
package com.obnefen.eas.domainmanager.createtool;

import com.obnefen.eas.util.SplashScreen;
import com.obnefen.util.SwingUtil;

import dk.allavan.pac.AbstractRootAgent;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

/**
 * The root agent for the application that glues all parts of the tool
 * together and starts the GUI
 */
public class RootAgent extends AbstractRootAgent {
	WizardAgent wizardAgent;

	class Presentation {
		JFrame mainFrame = new JFrame("Obnefen EAS Domain Configurator");

		Presentation() {
			mainFrame.setSize(400, 300);
		}
	}

	protected void createChildren() {
		super.createChildren();
		// The field keeps the wizard so that beforeStart can fetch its panel.
		add(wizardAgent = new CreateDomainWizardAgent());
	}

	protected void initConnections() {
		// Setup window listener on the application frame
		presentation.mainFrame.addWindowListener(new WindowAdapter() {
			// Stopping comes before destroying, so the children are stopped before teardown.
			public void windowClosing(WindowEvent e) {
				stop();
				destroy();
			}
		});
	}

	protected void beforeStart() {
		super.beforeStart();
		System.out.println("RootAgent.beforeStart()");
		// This uses presentation.mainFrame, so it relies on createPresentation having run already.
		presentation.mainFrame.getContentPane().add(wizardAgent.getPresentation(), BorderLayout.CENTER);
	}

	protected void doStart() {
		super.doStart();
		// The frame is centred after its 400x300 size is set and before it is made visible, so it
		// first appears already in place.
		SwingUtil.centerComponentOnScreen(presentation.mainFrame);
		SplashScreen.dispose();
		presentation.mainFrame.setVisible(true);
	}

	protected void doDestroy() {
	}

	protected void afterDestroy() {
		// Exits the whole process with status 0.
		System.exit(0);
	}

	public Container getPresentation() {
		return presentation.mainFrame;
	}

    protected void createPresentation() {
        presentation = new Presentation();
    }

    Presentation presentation;

}
