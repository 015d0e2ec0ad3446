package com.obnefen.eas.servlet;

import javax.servlet.jsp.JspContext;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.SimpleTagSupport;

/**
 * Superclass of the tag handlers generated from tag files. The tag file runs against a
 * ContextWrapper, which gives it a page scope of its own.
 */
public class TagFileBase extends SimpleTagSupport {

    public void setJspContext(JspContext jspContext) {
        super.setJspContext(new ContextWrapper((PageContext) jspContext));
    }
}
