package com.obnefen.eas.web.container;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.SimpleTagSupport;

/**
 * A custom tag of WebContainerTest's TLD: writes [hello name: body]; up is an EL function of the
 * same TLD.
 */
public class HelloTag extends SimpleTagSupport {
    String name;

    public void setName(String name) {
        this.name = name;
    }

    public void doTag() throws JspException, IOException {
        getJspContext().getOut().print("[hello " + name + ":");
        getJspBody().invoke(null);
        getJspContext().getOut().print("]");
    }

    public static String up(String s) {
        return s.toUpperCase();
    }
}
