/*
 * Wraps a Writer in a PrintWriter that logs, at debug level, the name of each overridden print,
 * println, write, flush, close, checkError and setError call. It then delegates unchanged to
 * PrintWriter, so the output does not depend on whether debug logging is on. PrintWriter's own
 * methods call one another, so one call can log several entries. For example, println(String) can
 * also log print(String s) and write(String str).
 */
package com.obnefen.eas.http;

import java.io.PrintWriter;
import java.io.Writer;

import org.apache.log4j.Category;

public class DebugPrintWriter
   extends PrintWriter
{
   /**
    * One static logger is shared by every instance. Its level alone decides whether any tracing
    * appears.
    */
   private static Category log = Category.getInstance(DebugPrintWriter.class);

   /**
    * Checks isDebugEnabled before logging, so when debug is off each call costs only that check.
    * Every message is a constant string, so no text is built.
    */
   private void debug(String msg)
   {
      if (log.isDebugEnabled())
      {
         log.debug(msg);
      }
   }

   public DebugPrintWriter(Writer out)
   {
      super(out);
   }

   /**
    * PrintWriter.checkError flushes before reporting, so this entry can be followed by a flush()
    * entry.
    */
   public boolean checkError()
   {
      debug("checkError()");
      return super.checkError();
   }

   public void close()
   {
      debug("close()");
      super.close();
   }

   public void flush()
   {
      debug("flush()");
      super.flush();
   }

   public void print(boolean b)
   {
      debug("print(boolean b)");
      super.print(b);
   }

   public void print(char c)
   {
      debug("print(char c)");
      super.print(c);
   }

   public void print(char[] s)
   {
      debug("print(char[] s)");
      super.print(s);
   }

   public void print(double d)
   {
      debug("print(double d)");
      super.print(d);
   }

   public void print(float f)
   {
      debug("print(float)");
      super.print(f);
   }

   public void print(int i)
   {
      debug("print(int i)");
      super.print(i);
   }

   public void print(long l)
   {
      debug("print(long l)");
      super.print(l);
   }

   public void print(Object obj)
   {
      debug("print(Object obj)");
      super.print(obj);
   }

   public void print(String s)
   {
      debug("print(String s)");
      super.print(s);
   }

   public void println()
   {
      debug("println()");
      super.println();
   }

   public void println(boolean x)
   {
      debug("println(boolean x)");
      super.println(x);
   }

   public void println(char x)
   {
      debug("println(char x)");
      super.println(x);
   }

   public void println(char[] x)
   {
      debug("println(char[] x)");
      super.println(x);
   }

   public void println(double x)
   {
      debug("println(double x)");
      super.println(x);
   }

   public void println(float x)
   {
      debug("println(float x)");
      super.println(x);
   }

   public void println(int x)
   {
      debug("println(int x)");
      super.println(x);
   }

   public void println(long x)
   {
      debug("println(long x)");
      super.println(x);
   }

   public void println(Object x)
   {
      debug("println(Object x)");
      super.println(x);
   }

   public void println(String x)
   {
      debug("println(String x)");
      super.println(x);
   }

   /**
    * PrintWriter does not throw IOException from the underlying Writer; it calls setError instead.
    * This entry therefore marks the call during which writing failed.
    */
   protected void setError()
   {
      debug("setError()");
      super.setError();
   }

   public void write(char[] cbuf, int off, int len)
   {
      debug("write(char[] cbuf, int off, int le)");
      super.write(cbuf, off, len);
   }

   public void write(char[] cbuf)
   {
      debug("write(char[] cbuf)");
      super.write(cbuf);
   }

   public void write(int c)
   {
      debug("write(int c)");
      super.write(c);
   }

   public void write(String str, int off, int len)
   {
      debug("write(String str, int off, int len)");
      super.write(str, off, len);
   }

   public void write(String str)
   {
      debug("write(String str)");
      super.write(str);
   }
}
