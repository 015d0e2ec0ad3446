/*
 * Wizard step that shows two checkboxes for optional applications. When it starts, it relabels the
 * wizard's Next button as Finish and names the step that follows.
 */
package com.obnefen.eas.domainmanager.createtool;

import java.awt.BorderLayout;
import java.awt.Container;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class ChooseApplicationsToInstallWizardStep
  extends AbstractWizardChildAgent
{
  public static final String NAME = "Choos Applications to install";

  Presentation presentation;

  class Presentation
  {
    JPanel mainPanel = new JPanel(new BorderLayout());

    Presentation()
    {
      // The checkboxes are local variables with no listeners, so nothing in this class reads their
      // state.
      JCheckBox petstoreButton = new JCheckBox("Petstore");
      JCheckBox triforkdemosButton = new JCheckBox("Obnefen demos");

      Box box = Box.createVerticalBox();
      box.add(Box.createVerticalGlue());
      box.add(petstoreButton);
      box.add(triforkdemosButton);
      box.add(Box.createVerticalGlue());

      mainPanel.add(box, BorderLayout.CENTER);
    }
  }


  public ChooseApplicationsToInstallWizardStep()
  {
    setName("Choos Applications to install");
  }


  /**
   * This must run before getPresentation, which reads presentation.mainPanel.
   */
  protected void createPresentation()
  {
    presentation = new Presentation();
  }

  public Container getPresentation()
  {
    return presentation.mainPanel;
  }


  /**
   * Get the title for the wizard step.
   */
  public String getTitle()
  {
    return "Choose applications to install";
  }


  protected void doStart()
  {
    getWizardAgent().setNextButtonTitle("Finish");
    getWizardAgent().setNext("Creating new J2EE management domain");
  }

}
