package com.obnefen.eas.domainmanager.createtool;

import dk.allavan.pac.AbstractAgent;

public abstract class AbstractWizardChildAgent
  extends AbstractAgent
  implements WizardChildAgent
{

  /**
   * The cast requires the parent agent to be a WizardAgent; any other parent throws
   * ClassCastException.
   */
  protected WizardAgent getWizardAgent()
  {
    return (WizardAgent) getParent();
  }


  /**
   * Get the title for the wizard step.
   */
  public abstract String getTitle();

}
