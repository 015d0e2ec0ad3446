package com.obnefen.eas.servlet;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.jsp.JspContext;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.el.ELException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.JspFragment;

/**
 * Superclass of the fragments generated for the bodies of simple tags and for fragment
 * attributes. The generated subclass writes the body in doInvoke.
 */
public abstract class JspFragmentBase extends JspFragment {

    protected PageContext pageContext;

    public JspFragmentBase(PageContext pageContext) {
        this.pageContext = pageContext;
    }

    public JspContext getJspContext() {
        return pageContext;
    }

    /**
     * A null writer means the current out of the page context. Output for any other writer is
     * collected in a pushed body and copied to it afterwards.
     */
    public void invoke(Writer out) throws JspException, IOException {
        try {
            if (out == null) {
                doInvoke(pageContext.getOut());
                return;
            }
            BodyContent body = pageContext.pushBody();
            try {
                doInvoke(body);
            } finally {
                pageContext.popBody();
            }
            body.writeOut(out);
        } catch (ELException ex) {
            throw new JspException(ex.getMessage(), ex);
        }
    }

    public abstract void doInvoke(JspWriter out) throws JspException, IOException, ELException;
}
