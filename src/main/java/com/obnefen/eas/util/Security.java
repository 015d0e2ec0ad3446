package com.obnefen.eas.util;

public class Security {
  private static class Frame {
    Frame prev;
    boolean enabled;
  }


  // ------------------------------------------------------------------------
  // Enable checks. The corresponding calls to set/restore a security context
  // must be in a try..finally block, with the restore code in finally(?).
  // ------------------------------------------------------------------------

  private static ThreadLocal security = new ThreadLocal();


  public static boolean isEnabled() {
    Frame frame = (Frame) security.get();
    if (frame == null)
      return true;
    return frame.enabled;
  }

  public static void pushEnabled(boolean value) {
    Frame frame = new Frame();
    frame.enabled = value;
    frame.prev = (Frame) security.get();
    security.set(frame);
  }

  public static void popEnabled() {
    Frame frame = (Frame) security.get();
    if (frame == null)
      throw new IllegalStateException("no current frame");
    security.set(frame.prev);
  }

}
