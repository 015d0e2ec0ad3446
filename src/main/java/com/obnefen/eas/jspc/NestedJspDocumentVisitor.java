package com.obnefen.eas.jspc;

import java.lang.reflect.Method;
import java.util.HashMap;

import org.w3c.dom.Document;

/**
 * A JSP document visitor for nested pages
 */
class NestedJspDocumentVisitor extends JspDocumentVisitor {
    
    /**
     * The enclosing visitor, which owns the handler registry.
     */
    JspDocumentVisitor jdv;
    
    NestedJspDocumentVisitor(Document doc, JspGenerator gen,
	String jspFilename, HashMap taglibs, JspDocumentVisitor jdv)
    {
	super(doc, gen, jspFilename);
	// Uses the given taglib map itself, so the nested and outer pages see the same entries.
	this.taglibs = taglibs;
	this.jdv = jdv;
    }
    
    /** Register a node handler with the enclosing visitor.*/
    public void registerHandler(String ns, Method method) {
	// Handlers are delegated to the enclosing visitor, so nested and outer pages share one
	// registry.
	jdv.registerHandler(ns, method);
    }
    
    /** Returns the node handler of the enclosing visitor.*/
    public Method getHandler(String ns) {
	return jdv.getHandler(ns);		
    }
    
}
