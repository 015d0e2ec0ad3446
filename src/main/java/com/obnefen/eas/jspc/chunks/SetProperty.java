/*
 * Generates the Java source line for a setProperty action, which calls
 * beanIntrospector.handleSetProperty on the bean that pageContext.findAttribute locates by name.
 * generate first copies the name, property, param and value attributes into fields through
 * getAttributes, then picks one of four call shapes from which of them are set. The "*" property
 * hands the whole request over, and the other shapes pass a single property and its value.
 */
package com.obnefen.eas.jspc.chunks;

import com.obnefen.eas.jspc.FormattingPrintWriter;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Category;

public class SetProperty extends ChunkBase {
    static Category log = Category.getInstance(SetProperty.class.getName());

    HashMap  attributes;
    String   name     = null;
    String   property = null;
    String   param    = null;
    String   value    = null;
    Map taglibs;

    public SetProperty(FormattingPrintWriter out, Map attributes,Map taglibs) {
	super(out);
	// The cast requires callers to pass a HashMap; any other Map type fails here with a
	// ClassCastException.
	this.attributes = (HashMap)attributes;
	this.taglibs=taglibs;
    }

    public void generate(boolean ignoreEL) {
	getAttributes(ignoreEL);

	// The order of these tests matters: once value is set, the final branch wins and param is
	// ignored. For example, name "user", property "email" and param "mail" emit
	// handleSetProperty(pageContext.findAttribute("user"), "email", request.getParameter("mail"));
	if(property.equals("*")) {
	    println(new StringBuffer("beanIntrospector.handleSetProperty(pageContext.findAttribute(\"").append(name).append("\"), " +
				     "request);").toString());
	} else if(value == null && param == null) {
	    println(new StringBuffer("beanIntrospector.handleSetProperty(pageContext.findAttribute(\"").append(name).append("\"), \"").append(property).append("\", " +
				     "request.getParameter(\"").append(property).append("\"));").toString());
	} else if(value == null && param != null) {
	    println(new StringBuffer("beanIntrospector.handleSetProperty(pageContext.findAttribute(\"").append(name).append("\"), \"").append(property).append("\", " +
				     "request.getParameter(\"").append(param).append("\"));").toString());
	} else {
	    // value is appended exactly as parseAttributeValue returned it, without surrounding
	    // quotes, unlike name and property.
	    println(new StringBuffer("beanIntrospector.handleSetProperty(pageContext.findAttribute(\"").append(name).append("\"), \"").append(property).append("\"," ).append(value).append(    ");").toString());
	}
    }

    private void getAttributes(boolean ignoreEL) {
	Set s = attributes.keySet();
	String[] keys = new String[s.size()];
	s.toArray(keys);

	for(int i = 0; i < keys.length; i++) {
	    String value = (String)attributes.get(keys[i]);
	    // Keys are matched exactly. Any unrecognized key is logged as an error and skipped rather
	    // than rejected.
	    if(keys[i].equals("name"))
		name = value;
	    else if(keys[i].equals("property"))
		property = value;
	    else if(keys[i].equals("param"))
		param = value;
	    else if(keys[i].equals("value"))
		this.value = parseAttributeValue(value,ignoreEL,true,true,null,taglibs,null);
	    else
		log.error(new StringBuffer("Key: ").append(keys[i]).append(" is invalid").toString());
	}
    }
}
