package com.obnefen.eas.jspc;

/** Bean-class for JSP attributes */
public class JspAttribute
{
    /** The attribute body. */
    String body;
    
    /**
     * Holds only the attribute body, which stays null until this is called.
     */
    public void setBody(String body) {
	this.body = body;
    }
    
    public String getBody() {
	return this.body;
    }
}
