/*
 * Wizard step that collects a domain name, a domain type and an install directory, and writes them
 * into the wizard's CreateDomainCommand. Edits to either text field rebuild the read-only target
 * path (install directory, separator, domain name) and re-check whether Next may be enabled; the
 * radio buttons trigger the same check. On start the step names the following step, labels the
 * button ">", and keeps Next disabled until both text fields hold text.
 */
package com.obnefen.eas.domainmanager.createtool;

import dk.allavan.pac.swing.Form;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileFilter;

public class ChooseDomainTypeWizardStep
  extends AbstractWizardChildAgent
{
  final static String NAME = "Choose Domain Type";

  Presentation presentation;

  ChooseDomainTypeWizardStep()
  {
    setName(NAME);
  }


  /**
   * Get the title for the wizard step.
   */
  public String getTitle()
  {
    return "Choose the Domain type to create";
  }


  protected void createPresentation()
  {
    presentation = new Presentation(this);
  }

  /**
   * Because this nested class is static, it has no implicit outer instance and reaches the step
   * through the wizardStep field.
   */
  static class Presentation
  {
    JPanel panel;
    Form form;
    JTextField installIntoTextField;
    JTextField domainnameTextField;
    JTextField installDirTextField;
    JRadioButton domainWithMultibleServers;
    JRadioButton singleServerDomain;

    final ChooseDomainTypeWizardStep wizardStep;


    Presentation(ChooseDomainTypeWizardStep wizardStep)
    {
      this.wizardStep = wizardStep;
      panel = new JPanel(new BorderLayout());

      ButtonGroup bg = new ButtonGroup();
      singleServerDomain = new JRadioButton("Single Server Domain");
      singleServerDomain.setSelected(true);
      // getCommand is called during construction, so the wizard agent must already hold a
      // CreateDomainCommand when createPresentation runs. The value stored here is replaced once
      // validateNextButton passes a typed domain name.
      wizardStep.getCommand().setDomainName(CreateDomainCommand.SINGLE_SERVER_DOMAIN);
      singleServerDomain.addActionListener(new RadioButtonActionListener());
      bg.add(singleServerDomain);

      domainWithMultibleServers = new JRadioButton("Domain with multible servers");
      domainWithMultibleServers.addActionListener(new RadioButtonActionListener());
      bg.add(domainWithMultibleServers);

      Box radioBox = Box.createVerticalBox();
      radioBox.add(Box.createVerticalGlue());
      radioBox.add(singleServerDomain);
      radioBox.add(domainWithMultibleServers);
      radioBox.add(Box.createVerticalGlue());
      radioBox.setBorder(BorderFactory.createLineBorder(Color.BLACK));


      domainnameTextField = new JTextField();
      // Both text fields use the same listener behaviour, so typing in either one updates the
      // target path and then re-validates.
      domainnameTextField.getDocument().addDocumentListener(new TextFieldDocumentListener());

      Box installDirBox = Box.createHorizontalBox();
      installDirTextField = new JTextField();
      installDirTextField.getDocument().addDocumentListener(new TextFieldDocumentListener());
      JButton chooseInstallDirButton = new JButton("...");
      chooseInstallDirButton.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e)
          {
            runFileChooser();
          }
        });
      installDirBox.add(installDirTextField);
      installDirBox.add(chooseInstallDirButton);

      installIntoTextField = new JTextField();
      // Read-only. It shows the combined target path, which validateNextButton hands to the
      // command.
      installIntoTextField.setEditable(false);


      // The labels and their widgets are listed in the same order.
      String[] titles = { "Domain name:", "Domain type:", "Install directory:",
                          "Installing into:" };
      Component[] components = { domainnameTextField, radioBox, installDirBox,
                                 installIntoTextField };

      form = new Form(titles, components);
      panel.add(form, BorderLayout.CENTER);
    }

    /**
     * Update the install into text field. Called when the installDirTextField
     * or the domainNameTextField changes.
     */
    class TextFieldDocumentListener
      implements DocumentListener
    {
      public void changedUpdate(DocumentEvent e)
      {
        // The path is updated before validation so that validateNextButton reads the fresh
        // combined path.
        updateInstallIntoTextField();
        validateNextButton();
      }

      public void insertUpdate(DocumentEvent e)
      {
        updateInstallIntoTextField();
        validateNextButton();
      }

      public void removeUpdate(DocumentEvent e)
      {
        updateInstallIntoTextField();
        validateNextButton();
      }
    }


    class RadioButtonActionListener
      implements ActionListener
    {
      public void actionPerformed(ActionEvent event)
      {
        if (event.getSource() == singleServerDomain) {
        } else if (event.getSource() == domainWithMultibleServers) {
        }
        // Whichever button fired, the handler ends in the same Next check.
        validateNextButton();
      }
    }

    static class DirectoryFilter
      extends FileFilter
    {
      final Presentation presentation;

      DirectoryFilter(Presentation presentation)
      {
        this.presentation = presentation;
      }

      /**
       * Shows only directories, in line with the chooser's DIRECTORIES_ONLY mode.
       */
      public boolean accept(File f)
      {
        if (f.isDirectory()) {
          return true;
        }
        return false;
      }

      public String getDescription()
      {
        return "Directory";
      }
    }


    void runFileChooser()
    {
      JFileChooser chooser = new JFileChooser();
      chooser.setFileFilter(new DirectoryFilter(this));
      chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

      // Open the dialog.
      int returnVal = chooser.showOpenDialog(panel);
      // Cancel or an error leaves the field unchanged. Setting the text fires the document
      // listener, which updates the path and the Next state.
      if (returnVal == JFileChooser.APPROVE_OPTION) {
        // User chose a file.
        installDirTextField.setText(chooser.getSelectedFile().getPath());
      }
    }


    /**
     * The command receives the path and domain name only while both the install directory and the
     * domain name are non-empty. While Next is disabled, the command keeps its last values.
     */
    void validateNextButton()
    {
      String installInto = installIntoTextField.getText();
      // The deciding test is that both source fields are non-empty. For example, dir "/opt" and
      // name "dom" enable Next and pass "/opt/dom" and "dom" to the command.
      if (installInto != null && installDirTextField.getText().length() > 0
          && domainnameTextField.getText().length() > 0) {
        wizardStep.getWizardAgent().enableNextButton(true);

        wizardStep.getCommand().setInstallDir(installInto);
        wizardStep.getCommand().setDomainName(domainnameTextField.getText());
      } else {
        wizardStep.getWizardAgent().enableNextButton(false);
      }
    }


    void updateInstallIntoTextField()
    {
      // The separator is added even when a part is empty: "/opt" and "dom" give "/opt/dom" on
      // Unix, and an empty name gives "/opt/".
      String installDir = installDirTextField.getText() + File.separatorChar +
        domainnameTextField.getText();
      installIntoTextField.setText(installDir);
    }
  }


  /**
   * Casts the wizard's command, so a wizard holding any other command type throws
   * ClassCastException here.
   */
  CreateDomainCommand getCommand()
  {
    return (CreateDomainCommand) getWizardAgent().getCommand();
  }

  public Container getPresentation()
  {
    return presentation.panel;
  }


  protected void doStart()
  {
    super.doStart();
    getWizardAgent().setNext("CreateSimpleServer");
    // Next starts disabled, and only validateNextButton enables it, once both fields hold text.
    getWizardAgent().enableNextButton(false);
    getWizardAgent().setNextButtonTitle(">");
  }
}
