/*
 * Collects a tag body's output in a growing in-memory char array and never passes it on by itself:
 * the tag reads it back through getReader or getString, or copies it to a writer with writeOut.
 * Every print and println overload turns its argument into text that ends in
 * write(char[],int,int), the one method that stores data.
 */
package com.obnefen.eas.web.model;

import java.io.CharArrayReader;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;

/**
 * The out of a tag body: keeps everything written to it until the tag reads it or writes it
 * out to the enclosing writer.
 */
public class DefaultBodyContent extends BodyContent
{
	/**
	 * Read once when the class loads, so newLine writes the platform's separator, for example \r\n
	 * on Windows and \n on Unix.
	 */
	private static final String LINE_SEPARATOR = System.getProperty("line.separator");

	protected CharArrayWriter body = new CharArrayWriter();

	public DefaultBodyContent(JspWriter enclosingWriter)
	{
		super(enclosingWriter);
	}

	public void write(char[] cbuf, int off, int len) throws IOException
	{
		body.write(cbuf, off, len);
	}

	public void newLine() throws IOException
	{
		write(LINE_SEPARATOR);
	}

	public void print(boolean b) throws IOException { write(String.valueOf(b)); }
	public void print(char c) throws IOException { write(String.valueOf(c)); }
	public void print(int i) throws IOException { write(String.valueOf(i)); }
	public void print(long l) throws IOException { write(String.valueOf(l)); }
	public void print(float f) throws IOException { write(String.valueOf(f)); }
	public void print(double d) throws IOException { write(String.valueOf(d)); }
	public void print(char[] s) throws IOException { write(s); }
	/**
	 * A String argument selects String.valueOf(Object), which yields the text null for a null
	 * reference, so print((String) null) stores four characters instead of failing.
	 */
	public void print(String s) throws IOException { write(String.valueOf(s)); }
	public void print(Object obj) throws IOException { write(String.valueOf(obj)); }

	public void println() throws IOException { newLine(); }
	public void println(boolean x) throws IOException { print(x); newLine(); }
	public void println(char x) throws IOException { print(x); newLine(); }
	public void println(int x) throws IOException { print(x); newLine(); }
	public void println(long x) throws IOException { print(x); newLine(); }
	public void println(float x) throws IOException { print(x); newLine(); }
	public void println(double x) throws IOException { print(x); newLine(); }
	public void println(char[] x) throws IOException { print(x); newLine(); }
	public void println(String x) throws IOException { print(x); newLine(); }
	public void println(Object x) throws IOException { print(x); newLine(); }

	public void clear() throws IOException
	{
		body.reset();
	}

	public void clearBuffer() throws IOException
	{
		body.reset();
	}

	public void close() throws IOException
	{
	}

	/**
	 * The body is unbounded.
	 */
	public int getRemaining()
	{
		return 0;
	}

	public Reader getReader()
	{
		// Reads from a copy taken at this call; characters written afterwards are not seen by the
		// returned reader.
		return new CharArrayReader(body.toCharArray());
	}

	public String getString()
	{
		return body.toString();
	}

	public void writeOut(Writer out) throws IOException
	{
		// Leaves the buffer as it is, so calling writeOut twice writes the body twice unless it is
		// cleared between the calls.
		body.writeTo(out);
	}
}
