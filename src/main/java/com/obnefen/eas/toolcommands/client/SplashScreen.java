/*
 * Displays an undecorated window with the given image and an indeterminate progress bar while a
 * client starts, and hides it on its own. The constructor builds the window and registers a
 * toolkit-wide listener for hierarchy events. start shows the window. The first time any other
 * component changes its showing state, the listener removes itself and calls stop.
 */
package com.obnefen.eas.toolcommands.client;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.HierarchyEvent;
import java.io.File;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;

public class SplashScreen
{
  /**
   * Cleared to null by the deferred step in stop, after the window is disposed.
   */
  JFrame frame = new JFrame();
  private JProgressBar progressBar;
  private JPanel panel;
  /**
   * Guards stop, so the window is hidden and disposal is scheduled only once; start resets it.
   */
  private boolean stopped;

  SplashScreen(File splashFile)
  {
    frame.setUndecorated(true);
    // The window icon comes from a classpath resource and is skipped when the resource is absent.
    URL url = getClass().getResource("/T4_50x50.png");
    if (url != null)
    {
      ImageIcon t4Icon = new ImageIcon(url);
      frame.setIconImage(t4Icon.getImage());
    }
    frame.setTitle("Obnefen T4 Client Container");

    panel = new JPanel(new BorderLayout());
    panel.setBorder(new LineBorder(Color.black, 1));
    ImageIcon icon = new ImageIcon(splashFile.getPath());
    JLabel logoLabel = new JLabel(icon);
    progressBar = new JProgressBar();
    progressBar.setStringPainted(true);
    progressBar.setIndeterminate(true);
    progressBar.setString("Loading application...");
    panel.add(logoLabel, BorderLayout.CENTER);
    panel.add(progressBar, BorderLayout.SOUTH);
    // Use window background color for inner panels and the progress bar.
    panel.setBackground(new Color(214, 225, 232));
    logoLabel.setBackground(new Color(214, 225, 232));
    progressBar.setBackground(new Color(214, 225, 232));
    progressBar.setForeground(new Color(96, 138, 170));
    progressBar.setBorder(new LineBorder(Color.LIGHT_GRAY, 1));

    frame.getContentPane().setLayout(new BorderLayout());
    frame.getContentPane().add(panel, BorderLayout.WEST);
    frame.pack();
    // Passing null centres the window on the screen.
    frame.setLocationRelativeTo(null);

    // close the splash screen as soon as another component is shown
    final Toolkit awtToolkit = Toolkit.getDefaultToolkit();
    AWTEventListener listener = new AWTEventListener()
    {
      public void eventDispatched(AWTEvent event)
      {
        if (event instanceof HierarchyEvent)
        {
          HierarchyEvent hiEvent = (HierarchyEvent) event;
          // When the splash frame itself is shown, its children receive events whose changed
          // component is the frame. This check keeps the splash from closing itself.
          if ((hiEvent.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0
              && hiEvent.getChanged() != frame)
          {
            awtToolkit.removeAWTEventListener(this);
            stop();
          }
        }
      }
    };
    awtToolkit.addAWTEventListener(listener, AWTEvent.HIERARCHY_EVENT_MASK);
  }

  void start()
  {
    stopped = false;
    frame.setVisible(true);
  }

  void stop()
  {
    if (!stopped)
    {
      stopped = true;
      frame.setVisible(false);
      // Disposal is deferred to the event dispatch thread, after the window has already been
      // hidden.
      SwingUtilities.invokeLater(new Runnable()
      {
        public void run()
        {
          frame.dispose();
          frame = null;
        }
      });
    }
  }
}
