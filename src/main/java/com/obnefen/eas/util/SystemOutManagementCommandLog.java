/*
 * Writes each message to standard output with println, so a null message prints as "null". The
 * two-argument variants also call printStackTrace, which writes the trace to standard error, and a
 * null exception there throws NullPointerException.
 */
package com.obnefen.eas.util;

import com.obnefen.eas.api.tools.ManagementCommandLog;

/**
 * Implementation of the ManagementCommandLog interface that simply prints everything to standard out.
 * This implementation is useful when running a tool in a Java console.
 */
public class SystemOutManagementCommandLog implements ManagementCommandLog {

  public void info(Object msg) {
    System.out.println(msg);
  }


  public void info(Object msg, Throwable exception) {
    System.out.println(msg);
    exception.printStackTrace();
  }


  public void debug(Object msg) {
    System.out.println(msg);
  }


  public void debug(Object msg, Throwable exception) {
    System.out.println(msg);
    exception.printStackTrace();
  }


  public void warn(Object msg) {
    System.out.println(msg);
  }


  public void warn(Object msg, Throwable exception) {
    System.out.println(msg);
    exception.printStackTrace();
  }


  public void error(Object msg) {
    System.out.println(msg);
  }


  public void error(Object msg, Throwable exception) {
    System.out.println(msg);
    exception.printStackTrace();
  }


  public void fatal(Object msg) {
    System.out.println(msg);
  }


  public void fatal(Object msg, Throwable exception) {
    System.out.println(msg);
    exception.printStackTrace();
  }
  
  /**
   * Returns false, but debug still prints its messages.
   */
  public boolean isDebugEnabled() {
    return false;
  }
}
