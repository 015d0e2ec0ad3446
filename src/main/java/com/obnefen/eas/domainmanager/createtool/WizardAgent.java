/*
 * Runs a Swing wizard as a composite agent whose pages are child agents implementing
 * WizardChildAgent. Adding a child registers it by name, and beforeStart stacks each registered
 * child's panel as a card. A child or caller picks the following page with setNext and enables the
 * ">" button. Pressing it runs showNext, which stops the current page, shows the chosen card and
 * title, and starts that child. The stored Command is only kept and handed back here.
 */
package com.obnefen.eas.domainmanager.createtool;

import dk.allavan.pac.AbstractCompositeAgent;
import dk.allavan.pac.Agent;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class WizardAgent extends AbstractCompositeAgent {

    public interface Command {
        boolean execute();
    }

    /**
     * Holds the Swing widgets: title at the top, page cards in the centre, and Exit, "<" and ">"
     * along the bottom.
     */
    class Presentation {

        JPanel mainPanel;

        JPanel centerPanel;

        CardLayout centerLayout;

        Box navigatorPanel;

        JButton nextButton;

        JButton prevButton;

        JLabel titleLabel;

        Presentation() {
            mainPanel = new JPanel(new BorderLayout());

            centerPanel = new JPanel(centerLayout = new CardLayout());
            mainPanel.add(centerPanel, BorderLayout.CENTER);

            titleLabel = new JLabel("Title", JLabel.CENTER);
            mainPanel.add(titleLabel, BorderLayout.NORTH);

            prevButton = new JButton("<");
            prevButton.setEnabled(false);

            // The next button starts disabled; enableNextButton is the only method here that turns
            // it on.
            nextButton = new JButton(">");
            nextButton.setEnabled(false);
            nextButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    showNext();
                }
            });

            navigatorPanel = Box.createHorizontalBox();
            JButton cancelButton = new JButton("Exit");
            cancelButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    cancel();
                }
            });
            cancelButton.setEnabled(true);
            navigatorPanel.add(cancelButton);
            navigatorPanel.add(Box.createHorizontalGlue());
            navigatorPanel.add(prevButton);
            navigatorPanel.add(nextButton);
            navigatorPanel.add(Box.createHorizontalGlue());
            mainPanel.add(navigatorPanel, BorderLayout.SOUTH);
        }

        void showCenter(String name) {
            centerLayout.show(centerPanel, name);
        }

        void showTitle(String title) {
            titleLabel.setText(title);
        }

        void enableNextButton(boolean flag) {
            nextButton.setEnabled(flag);
        }
    }

    /**
     * Maps each child's name to the child; adding a second child with the same name replaces the
     * first in this map.
     */
    protected HashMap name2child = new HashMap();

    protected WizardChildAgent nextAgent;

    /**
     * The child currently on screen, which showNext stops before switching pages.
     */
    protected WizardChildAgent prevNextAgent;

    protected Command command;

    Presentation presentation;

    /**
     * Exit ends the whole JVM with status 0, not just the wizard.
     */
    protected void cancel() {
        System.exit(0);
    }

    protected void createPresentation() {
        presentation = new Presentation();
    }

    /**
     * If no child is registered under the name, nextAgent becomes null, and showNext will then
     * only stop the current page.
     */
    public void setNext(String childName) {
        WizardChildAgent wca = lookupChild(childName);
        setNext(wca);
    }

    public void setNext(WizardChildAgent next) {
        nextAgent = next;
    }

    public void enableNextButton(boolean b) {
        presentation.enableNextButton(b);
    }
    public void setNextButtonTitle(String title) {
        presentation.nextButton.setText(title);
    }


    public void setCommand(Command cmd) {
        command = cmd;
    }

    public Command getCommand() {
        return command;
    }

    /**
     * Order matters: the old page is stopped before the new one is shown and started. nextAgent is
     * not cleared, so a second press without a new setNext stops and restarts the same child.
     */
    protected void showNext() {
        if (prevNextAgent != null)
            ((Agent) prevNextAgent).stop();
        prevNextAgent = nextAgent;
        if( nextAgent != null ) {
            presentation.showCenter(((Agent) nextAgent).getName());
            presentation.showTitle(nextAgent.getTitle());
            ((Agent) nextAgent).start();
        }
    }

    /**
     * Shows the first page when setNext was called before the wizard started.
     */
    protected void doStart() {
        if(nextAgent != null)
            showNext();
    }

    /**
     * Adds one card per registered child, keyed by the child's name, which is the key showNext
     * passes to the CardLayout.
     */
    protected void beforeStart() {
        for (Iterator i = name2child.values().iterator(); i.hasNext();) {
            WizardChildAgent a = (WizardChildAgent) i.next();
            presentation.centerPanel.add(a.getPresentation(),a.getName());
        }
    }

    protected WizardChildAgent lookupChild(String name) {
        return (WizardChildAgent) name2child.get(name);
    }

    /**
     * The child is put into the name map even when the superclass add returns false.
     */
    public boolean add(Object o) {
        boolean result = super.add(o);
        if (o instanceof WizardChildAgent) {
            WizardChildAgent child = (WizardChildAgent) o;
            name2child.put(child.getName(), child);
        }
        return result;
    }

    /**
     * Only the name mapping is dropped; any card already added for the child stays in the centre
     * panel.
     */
    public boolean remove(Object o) {
        boolean result = super.remove(o);
        if (o instanceof WizardChildAgent) {
            WizardChildAgent child = (WizardChildAgent) o;
            name2child.remove(child.getName());
        }
        return result;
    }

    /**
     * createPresentation must have run first, otherwise presentation is null here.
     */
    public Container getPresentation() {
        return presentation.mainPanel;
    }
}
