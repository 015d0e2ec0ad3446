/*
 * Answers a GET with plain text written by a static dumpThreads(PrintWriter, Category) method.
 * That method belongs to a class found by name at request time, and it is called with a null
 * Category. Any failure, including a missing class or method, is written into the response body
 * with its stack trace instead of setting an error status.
 */
package com.obnefen.eas.web.servlet;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Method;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Category;



public class ThreadDumpServlet extends HttpServlet
{
    public ThreadDumpServlet() 
    { super(); }
    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
	throws ServletException, IOException
    {

	resp.setContentType("text/plain");
	PrintWriter pw = 
	    new PrintWriter(new BufferedOutputStream(resp.getOutputStream()));
	try
	{
	    Class threaddumper = Class.forName("com.obnefen.util.ThreadDump");
	    Method m = threaddumper.getMethod("dumpThreads",
					      new Class[] {PrintWriter.class, Category.class});
	    // The target is null because the method is static.
	    m.invoke(null, new Object[] {pw, null});
	}
	catch(Throwable e)
	{
	    pw.println("ThreadDumpServer failed to start");
	    e.printStackTrace(pw);
	}
	// Flushing before close pushes the buffered text into the response stream.
	pw.flush();
	pw.close();
    }
}
