/*
 * Shows an image in a borderless window centered on the screen and later disposes it. If the image
 * cannot be found or loaded, the error is logged and an empty window is still shown. The static
 * window field links show to dispose, and a second show replaces the reference, so dispose closes
 * only the latest window.
 */
package com.obnefen.eas.util;

import com.obnefen.util.SwingUtil;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JWindow;

import org.apache.log4j.Category;

public class SplashScreen {
  private SplashScreen() {}
  
  static JWindow window;
  private static Category log = Category.getInstance(SplashScreen.class);
  
  public static void show(String imageFilename) {
    Icon icon = null;
    try {
      icon = loadIcon(imageFilename);
    } catch (Exception e) {                
      log.error("Failed to load splashscreen image: " + imageFilename, e);
    }
    JLabel label = new JLabel(icon);
    window = new JWindow();
    window.setContentPane(label);
    window.pack();
            
    SwingUtil.centerComponentOnScreen(window);
    window.show();    
  }
  
  public static void dispose() {
    if (window != null) {
      window.dispose();        
    }
  }
  
  /**
   * Class.getResource resolves a path without a leading slash relative to this class's package. A
   * missing resource yields null rather than an exception.
   */
  protected static Icon loadIcon(String path) throws Exception {
    java.net.URL url = SplashScreen.class.getResource(path);
    if (url != null) {
      return new ImageIcon(url);
    }
    return null;
  }
}
