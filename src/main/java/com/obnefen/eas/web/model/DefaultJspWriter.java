package com.obnefen.eas.web.model;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspWriter;

/**
 * The out of a JSP page: buffers bufferSize characters before they go to the response's writer,
 * which is taken on the first flush. A full buffer is flushed when autoFlush is set, else it is
 * an error.
 */
public class DefaultJspWriter extends JspWriter
{
	private static final String LINE_SEPARATOR = System.getProperty("line.separator");

	protected HttpServletResponse response;
	protected Writer out;
	protected char[] buffer;
	protected int count;
	protected boolean flushed;
	protected boolean closed;

	public DefaultJspWriter(int bufferSize, boolean autoFlush, HttpServletResponse response)
	{
		super(bufferSize, autoFlush);
		this.response = response;
		if (bufferSize > 0) {
			buffer = new char[bufferSize];
		}
	}

	/**
	 * Drops the response, so the writer can no longer be used.
	 */
	void release()
	{
		response = null;
		out = null;
		buffer = null;
		count = 0;
	}

	protected void flushBuffer() throws IOException
	{
		if (out == null) {
			out = response.getWriter();
		}
		if (count > 0) {
			out.write(buffer, 0, count);
			count = 0;
		}
		flushed = true;
	}

	public void write(char[] cbuf, int off, int len) throws IOException
	{
		if (closed) {
			throw new IOException("JspWriter is closed");
		}
		if (buffer == null) {
			flushBuffer();
			out.write(cbuf, off, len);
			return;
		}
		while (len > 0) {
			if (count == buffer.length) {
				if (!autoFlush) {
					throw new IOException("JSP buffer overflow");
				}
				flushBuffer();
			}
			int n = Math.min(len, buffer.length - count);
			System.arraycopy(cbuf, off, buffer, count, n);
			count += n;
			off += n;
			len -= n;
		}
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

	/**
	 * Once content went to the response it can no longer be cleared.
	 */
	public void clear() throws IOException
	{
		if (flushed) {
			throw new IOException("JSP buffer already flushed");
		}
		count = 0;
	}

	public void clearBuffer() throws IOException
	{
		count = 0;
	}

	public void flush() throws IOException
	{
		flushBuffer();
		out.flush();
	}

	/**
	 * Hands the buffer to the response's writer without closing it, so output of an including
	 * page can go on after an included page closed its out.
	 */
	public void close() throws IOException
	{
		if (closed || response == null) {
			return;
		}
		flushBuffer();
		closed = true;
	}

	public int getRemaining()
	{
		return buffer == null ? 0 : buffer.length - count;
	}
}
