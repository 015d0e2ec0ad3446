/*
 * Collects log messages in memory, with one buffer per level, so callers can read the text
 * afterwards. Within a buffer each message after the first is preceded by a newline, so info("a")
 * then info("b") gives "a\nb". The Throwable argument of the two-argument methods is not recorded.
 * Reset methods replace a single buffer and leave the others as they are.
 */
package com.obnefen.eas.util;

import com.obnefen.eas.api.tools.ManagementCommandLog;

public class StringCacheManagementCommandLog implements ManagementCommandLog {
  protected StringBuffer infoBuffer;
  protected StringBuffer warnBuffer;
  protected StringBuffer errorBuffer;
  protected StringBuffer debugBuffer;
  /**
   * Each buffer starts empty, and its length is checked before appending to decide whether a
   * newline separator is needed.
   */
  protected StringBuffer fatalBuffer;


  public StringCacheManagementCommandLog() {
    infoBuffer = new StringBuffer("");
    warnBuffer = new StringBuffer("");
    errorBuffer = new StringBuffer("");
    debugBuffer = new StringBuffer("");
    fatalBuffer = new StringBuffer("");
  }

  public void info(Object msg) {
    if (infoBuffer.length() != 0) {
      infoBuffer.append("\n");
    }
    // A null msg throws NullPointerException here, as in every other logging method of this class.
    infoBuffer.append(msg.toString());
  }


  public void info(Object msg, Throwable exception) {
    if (infoBuffer.length() != 0) {
      infoBuffer.append("\n");
    }
    infoBuffer.append(msg.toString());
  }


  public void debug(Object msg) {
    if (debugBuffer.length() != 0) {
      debugBuffer.append("\n");
    }
    debugBuffer.append(msg.toString());
  }


  public void debug(Object msg, Throwable exception) {
    if (debugBuffer.length() != 0) {
      debugBuffer.append("\n");
    }
    debugBuffer.append(msg.toString());
  }


  public void warn(Object msg) {
    if (warnBuffer.length() != 0) {
      warnBuffer.append("\n");
    }
    warnBuffer.append(msg.toString());
  }


  public void warn(Object msg, Throwable exception) {
    if (warnBuffer.length() != 0) {
      warnBuffer.append("\n");
    }
    warnBuffer.append(msg.toString());
  }


  public void error(Object msg) {
    if (errorBuffer.length() != 0) {
      errorBuffer.append("\n");
    }
    errorBuffer.append(msg.toString());
  }


  public void error(Object msg, Throwable exception) {
    if (errorBuffer.length() != 0) {
      errorBuffer.append("\n");
    }
    errorBuffer.append(msg.toString());
  }


  public void fatal(Object msg) {
    if (fatalBuffer.length() != 0) {
      fatalBuffer.append("\n");
    }
    fatalBuffer.append(msg.toString());
  }


  public void fatal(Object msg, Throwable exception) {
    if (fatalBuffer.length() != 0) {
      fatalBuffer.append("\n");
    }
    fatalBuffer.append(msg.toString());
  }
  
  /**
   * Returns false, yet debug calls still record their messages in debugBuffer.
   */
  public boolean isDebugEnabled() {
    return false;
  }

  public String getInfoBuffer() {
    return infoBuffer.toString();
  }

  public String getWarnBuffer() {
    return warnBuffer.toString();
  }

  public String getErrorBuffer() {
    return errorBuffer.toString();
  }

  public String getDebugBuffer() {
    return debugBuffer.toString();
  }

  public String getFatalBuffer() {
    return fatalBuffer.toString();
  }

  /**
   * Replaces the buffer instead of clearing it, so strings already returned by getInfoBuffer keep
   * their contents.
   */
  public void resetInfoBuffer() {
    this.infoBuffer = new StringBuffer("");
  }

  public void resetWarnBuffer() {
    this.warnBuffer = new StringBuffer("");
  }

  public void resetErrorBuffer() {
    this.errorBuffer = new StringBuffer("");
  }

  public void resetDebugBuffer() {
    this.debugBuffer = new StringBuffer("");
  }

  public void resetFatalBuffer() {
    this.fatalBuffer = new StringBuffer("");
  }

}
