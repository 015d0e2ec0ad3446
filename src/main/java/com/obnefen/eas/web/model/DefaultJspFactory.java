package com.obnefen.eas.web.model;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.jsp.JspEngineInfo;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.PageContext;

/** 
 * JspFactory which hands out DefaultPageContext instances.  
 */
public class DefaultJspFactory extends JspFactory {
	
	/** Release a PageContext object */
	public void releasePageContext(PageContext pc) {
		// Delegates all cleanup to the context, including closing its writer.
		pc.release();
	}
	
	/** Get a PageContext object */
	public PageContext getPageContext(
			Servlet servlet, 
			ServletRequest request, 
			ServletResponse response, 
			String errorPageURL, 
			boolean needsSession, 
			int buffer, 
			boolean autoflush) {
		
		// Every call creates a new context, and none is pooled or reused.
		PageContext result = new DefaultPageContext();
		try {
			// Any IOException is rethrown unchecked, and only its message is kept.
			result.initialize(servlet, request, response, errorPageURL, needsSession, buffer, autoflush);
		}
		catch (IOException ioe) {
			// this method cannot throw IOException, so wrap it
			throw new RuntimeException(ioe.getMessage());   
		}
		return result;
	}
	
	/** Retrieve information about the Jsp Runtime engine. */
	public JspEngineInfo getEngineInfo() {
		// A new info object is returned on each call. It reports specification version 2.0.
		return new JspEngineInfo() {
			public String getSpecificationVersion() {
				return "2.0";
			}
		};
	}
}
