/*
 * Runs an application servlet named by class in the request path. service takes the first
 * path-info segment as a class name, loads it through the application's class loader, and refuses
 * it unless it is a Servlet defined by that loader and not declared by the application under
 * another name. It then installs the class under a generated name and mapping and forwards the
 * original path, which the new mapping matches. setWebApplication must be called before service.
 * ServletWrapper delegates each request to the instance its component supplies.
 */
package com.obnefen.eas.web.servlet;

import com.obnefen.eas.api.metamodel.ServletComponent;
import com.obnefen.eas.api.metamodel.WebComponent;
import com.obnefen.eas.api.metamodel.WebConApplication;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Category;

public class InvokeServlet
	extends HttpServlet
{
	private final static Category log = Category.getInstance(InvokeServlet.class);

    private WebConApplication webApplication;

	public static class ServletWrapper
		extends HttpServlet
	{
		private Class servletClass;
	    private File classFile;
		private ServletComponent servletComp;

		void setServletComponent(ServletComponent servletComp)
		{
			this.servletComp = servletComp;
		}

		void setServletClass(Class servletClass)
		{
			this.servletClass = servletClass;

			// Example: class com.x.Foo gives "/com/x/Foo.class".
			String classFileName = ("/" + servletClass.getName().replace('.', '/') + ".class");
			URL classFileURL = servletClass.getResource(classFileName);
			this.classFile = new File(classFileURL.getFile());
		}

        public void service(HttpServletRequest req, HttpServletResponse res)
        	throws ServletException, IOException
		{
            javax.servlet.Servlet servlet = ((WebComponent)servletComp).getInstance(null);
			servlet.service(req, res);
        }
	}

	public void setWebApplication(WebConApplication webApplication)
	{
		this.webApplication = webApplication;
	}

    public void service(HttpServletRequest req, HttpServletResponse res)
		throws ServletException, IOException
	{
    	String requestURI = req.getRequestURI();
		String servletPath = req.getServletPath();
		String pathInfo = req.getPathInfo();

		if (pathInfo == null || pathInfo.length() == 0)
		{
            res.sendError(res.SC_NOT_FOUND, "Empty path info");
        	return;
        }

        // Example: path info "/com.x.Foo/a/b" gives class name "com.x.Foo" and remainder "/a/b".
        String servletClassName = pathInfo.substring(1);
        int idx = servletClassName.indexOf('/');
        if (idx != -1)
        {
        	pathInfo = servletClassName.substring(idx);
            servletClassName = servletClassName.substring(0, idx);
        }
        else
        {
        	pathInfo = "";
        }

		ClassLoader loader = webApplication.getClassLoader();
		Class servletClass;
		try
		{
	    	// Passing false defers static initialisation, so a class rejected below never runs it
	    	// here.
	    	servletClass = Class.forName(servletClassName, false, loader);
        }
        catch (ClassNotFoundException cnfe)
        {
            res.sendError(res.SC_NOT_FOUND, "Could not load servlet class \"" + servletClassName + "\"");
        	return;
        }

		String servletName = "obnefen_invoke_servlet_" + servletClassName;
        String servletMapping = servletPath + "/" + servletClassName + "/*";

        // Only servlets of the application's own classes, and none it declares itself: those are
        // reached through their mappings, under their security constraints
        boolean declared = false;
        WebComponent[] components = webApplication.getComponents();
        for (int i = 0; i < components.length; i++)
        	declared |= servletClassName.equals(components[i].getClassname()) && !servletName.equals(components[i].getName());
        // Requiring the application loader as the defining loader refuses classes that only
        // resolve through its parent loaders.
        if (declared || servletClass.getClassLoader() != loader || !javax.servlet.Servlet.class.isAssignableFrom(servletClass))
        {
            res.sendError(res.SC_NOT_FOUND, "Not a servlet of the application: \"" + servletClassName + "\"");
        	return;
        }

        webApplication.installServlet(servletName, servletClassName, servletMapping, null, "");

        // Execute it
        String reqPath = servletPath;
        if (req.getPathInfo() != null)
        	reqPath += req.getPathInfo();

        RequestDispatcher rd = getServletContext().getRequestDispatcher(reqPath);
        if (rd == null)
        {
            res.sendError(res.SC_INTERNAL_SERVER_ERROR, "Could not get request dispatcher for \"" + servletPath + req.getPathInfo() + "\"");
        	return;
        }
		rd.forward(req, res);
    }
}
