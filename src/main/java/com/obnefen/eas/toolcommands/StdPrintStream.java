/*
 * Replacement for System.out and System.err that turns printed text into log4j events. The print
 * and write overrides collect text in logText. println, and a newline at the end of a write, call
 * flushText, which logs the collected line at info level, or at error level for the error stream.
 * Overridden methods log instead of writing to the wrapped stream.
 */
package com.obnefen.eas.toolcommands;

import java.io.PrintStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

import org.apache.log4j.Category;

public class StdPrintStream extends PrintStream {

  protected SimpleDateFormat df;
  protected Category log;
  protected boolean isErrorStream;
  protected StringBuffer logText;
  
  public StdPrintStream(PrintStream out, String log4jcategory, boolean errorstream) {
    super(out);

    this.isErrorStream = errorstream;
    this.log = Category.getInstance(log4jcategory);
    this.df = (SimpleDateFormat) DateFormat.getDateTimeInstance();
    this.df.applyPattern("yyyyMMdd HH:mm:ss");
    this.logText = new StringBuffer();
  }
  
  private void flushText() {
    String text;
    // The buffer is copied and cleared under its own lock, so text appended by another thread
    // lands in either this line or the next and is never lost; logging runs outside the lock.
    synchronized (logText) {
      text = logText.toString();
      logText.setLength(0);
    }
    if (isErrorStream) {
        log.error(text);
    } else {
        log.info(text);        
    }
  }

  public void println() {
    logText.append("");
    flushText();
  }

  public void println(boolean msg) {
    logText.append("" + msg);
    flushText();
  }

  public void println(char msg) {
    logText.append("" + msg);
    flushText();
  }

  public void println(char[] msg) {
    logText.append(new String(msg));
    flushText();
  }

  public void println(double msg) {
    logText.append("" + msg);
    flushText();
  }

  public void println(float msg) {
    logText.append("" + msg);
    flushText();
  }

  public void println(int msg) {
    logText.append("" + msg);
    flushText();
  }

  public void println(long msg) {
    logText.append("" + msg);
    flushText();
  }

  public void println(Object msg) {
    logText.append("" + msg);
    flushText();
  }

  public void println(String msg) {
    logText.append(msg);
    flushText();
  }

  public void print(boolean msg) {
    logText.append("" + msg);
  }

  public void print(char msg) {
    logText.append("" + msg);
  }

  public void print(char[] msg) {
    logText.append(new String(msg));
  }

  public void print(double msg) {
    logText.append("" + msg);
  }

  public void print(float msg) {
    logText.append("" + msg);
  }

  public void print(int msg) {
    logText.append("" + msg);
  }

  public void print(long msg) {
    logText.append("" + msg);
  }

  public void write(int msg) {
    if (msg == '\n') {
      flushText();
    } else {
      // Each byte becomes one char directly, so a multi-byte character arrives as several chars.
      logText.append((char) (msg & 0xFF));
    }
  }

  public void write(byte[] msg, int off, int len) {
      // Only a chunk whose last byte is a newline ends the line; a newline earlier in the chunk
      // stays in the text.
      if (msg[off+len-1] == '\n') {
          String s = new String(msg, off, len);
          // drop the line terminator ("\n" or "\r\n")
          int end = s.length()-1;
          // For "ok\r\n", end starts at 3 and charAt(2) is '\r', so end becomes 2 and "ok" is
          // logged; a lone "\n" logs an empty line.
          if (end > 0 && s.charAt(end-1) == '\r') {
              end--;
          }
          logText.append(s.substring(0, end));
          flushText();          
      } else {
          logText.append(new String(msg, off, len));
      }
  }

  public void write(byte[] msg) {
     logText.append(new String(msg));
  }

  public static void installStandardStreams() {
    System.setOut(new StdPrintStream(System.out, "System.out", false));
    System.setErr(new StdPrintStream(System.err, "System.err", true));
  }

}
