package com.obnefen.eas.web.metamodel.impl;

import com.obnefen.eas.api.metamodel.InternalServletException;
import com.obnefen.eas.api.metamodel.WebConApplication;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.UnavailableException;

import org.apache.log4j.Category;

/**
 * Handles servlet paths that have no mapped component. If a JSP file exists
 * for the path, a component is created and installed for it on demand.
 */
public class UnmappedJSPComponent extends ContainerJSPComponent {
	
	/**
	 * Logger for the lookups and misses reported by getInstance.
	 */
	static private final Category log = Category.getInstance(UnmappedJSPComponent.class);
	
	public void setUnavailable(UnavailableException ex) {
		// NOP - the UnmappedJSPComponent does not unregister itself
	}
	
	/** Returns the Servlet or JSP which is found in the container under the given path.  */
	public synchronized Servlet getInstance(String path) throws ServletException {
		if (log.isDebugEnabled()) log.debug("getInstance("+path+")");
		
		if (jspFileExists(path)) {
			
			// The owner must be a WebConApplication, because the generated component is installed
			// there.
			WebConApplication app = (WebConApplication) getOwner();  
			ContainerJSPComponent generated = new ContainerJSPComponent();
			
			// The path serves as the component name, the JSP file name and the install key.
			generated.setName(path);
			generated.setOwner(app);
			generated.setClassname(getClassName(path));
			generated.setDescription("Unmapped JSP");
			generated.setJSPFilename(path);
			app.installComponent(generated, path);
			return generated.getInstance(path);
		}
		
		// Both a missing file and a missing mapping end here with an InternalServletException.
		if (log.isDebugEnabled()) log.debug("No JSP found matching: \"" + path + '\"');
		throw new InternalServletException("No JSP found matching: \"" +  path + '\"');
	}
	
	/**
	 * Deliberately empty. The servlet is served by the generated component, not by this one.
	 */
	public void destroyPooledInstances() {
	}
}
