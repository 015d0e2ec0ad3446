/*
 * Generates servlet source that looks up a bean under the name in id in the page, request, session
 * or application scope, holding a lock on that scope's object while it does so. If the bean is
 * absent, the generated code creates it with the class constructor or with Beans.instantiate and
 * stores it back in the same scope. Nested chunks are emitted so that they run only when the bean
 * was just created. Attributes are read at the start of generate, and children must be added
 * through addContent before it is called. Output goes through the ChunkBase print helpers, whose
 * incr and decr calls pair up to keep the indentation level balanced.
 */
package com.obnefen.eas.jspc.chunks;

import com.obnefen.eas.jspc.FormattingPrintWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Category;

/**
 * Translates <b>jsp:useBean</b>
 */
public class Bean extends ChunkBase {

	static final Category log = Category.getInstance(Bean.class);
	/**
	 * Chunks added through addContent; they are generated inside the if(eas_<id>) block, so their
	 * code runs only for a newly created bean.
	 */
	ArrayList content = new ArrayList();
	HashMap attributes;
	String id = null;
	/**
	 * Used when no scope attribute is given; each check against it ignores case.
	 */
	String scope = "page";
	String className = null;
	String type = null;
	String beanName = null;
	Map taglibs;

	public Bean(FormattingPrintWriter out, Map attributes, Map taglibs) {
		super(out);
		// The cast requires callers to pass a HashMap; any other Map type fails here with
		// ClassCastException.
		this.attributes = (HashMap) attributes;
		this.taglibs = taglibs;
	}

	public void generate(boolean ignoreEL) {
		getBeanAttributes(ignoreEL);
		String beanType = "";

		// An empty class or type counts as absent, so the choice of beanType below falls back
		// correctly.
		if (className != null && className.length() == 0)
			className = null;

		if (type != null && type.length() == 0)
			type = null;

		if (beanName != null && className != null)
			log.error("Cannot specify both beanName and class");

		// The declared variable takes type over class: type="java.util.List" with
		// class="java.util.ArrayList" declares a List but constructs an ArrayList. With neither,
		// beanType stays "" and generation continues after the log.
		if (type != null)
			beanType = type;
		else if (className != null)
			beanType = className;
		else
			log.error("A type or a class must be defined in useBean action");

		println(beanType + " " + id + "=null;");
		// This generated flag becomes true only in the creation branch, and it gates the nested
		// content at the end.
		println("boolean eas_" + id + " = false;");
		// Each scope opens a synchronized block on its own object and indents; the matching brace
		// is printed after the creation code.
		if (scope.equalsIgnoreCase("page")) {
			println("synchronized(pageContext) {");
			incr();
			println(id + " = (" + beanType + ")pageContext.getAttribute(\"" + id + "\",pageContext.PAGE_SCOPE);");
		}
		else if (scope.equalsIgnoreCase("request")) {
			println("synchronized(request) {");
			incr();
			println(id + " = (" + beanType + ")pageContext.getAttribute(\"" + id + "\",pageContext.REQUEST_SCOPE);");
		}
		else if (scope.equalsIgnoreCase("session")) {
			println("synchronized(session) {");
			incr();
			println(id + " = (" + beanType + ")pageContext.getAttribute(\"" + id + "\",pageContext.SESSION_SCOPE);");
		}
		else if (scope.equalsIgnoreCase("application")) {
			println("synchronized(application) {");
			incr();
			println(id + " = (" + beanType + ")pageContext.getAttribute(\"" + id + "\",pageContext.APPLICATION_SCOPE);");
		}
		else
			log.error("Scope:" + scope + " is invalid");

		println("if(" + id + " == null) {");
		incr();

		// With only type given, the bean must already exist, so the generated code throws instead
		// of creating it.
		if (className == null && beanName == null) {
			println("throw new java.lang.InstantiationException (\"" + id + " not found within scope \");");
		}
		else {

			println("eas_" + id + " = true;");
			println("try {");
			incr();
			// beanName is already a Java expression produced by parseAttributeValue, so it is
			// inserted unquoted as the second argument; the class loader comes from a privileged
			// action.
			if (beanName != null) {
				println(id + " = " + "(" + beanType + ")" + "Beans.instantiate(");
				incr();
				println("(java.lang.ClassLoader)java.security.AccessController.doPrivileged(");
				incr();
				println("new java.security.PrivilegedAction() {");
				incr();
				println("public Object run() {");
				incr();
				println("return this.getClass().getClassLoader();");
				decr();
				println("}");
				decr();
				println("}");
				decr();
				println("), " + beanName + ");");
				decr();
			}
			else if (className != null) {
				println(id + " = new " + className + "();");
			}
			else
				log.error("cannot happen.");
			// Undoes the incr after "try {" so the catch lines up with it.
			decr();
			println("} catch (Exception ex) {");
			incr();
			println("throw new java.lang.InstantiationException(\"Error instantiating class " + beanType + ":\" + ex);");
			decr();
			println("}");
			// Stores the new bean under the same scope, so later lookups in this or other pages
			// find it.
			if (scope.equalsIgnoreCase("page"))
				println("pageContext.setAttribute(\"" + id + "\", " + id + ", pageContext.PAGE_SCOPE);");
			else if (scope.equalsIgnoreCase("request"))
				println("pageContext.setAttribute(\"" + id + "\", " + id + ", pageContext.REQUEST_SCOPE);");
			else if (scope.equalsIgnoreCase("session"))
				println("pageContext.setAttribute(\"" + id + "\", " + id + ", pageContext.SESSION_SCOPE);");
			else if (scope.equalsIgnoreCase("application"))
				println("pageContext.setAttribute(\"" + id + "\", " + id + ", pageContext.APPLICATION_SCOPE);");
			else
				log.error("Scope: " + scope + " is invalid");
		}
		// These two closings end the if(null) block first and then the synchronized block.
		decr();
		println("}");
		decr();
		println("}");
		println("if(eas_" + id + " == true) {");
		incr();

		for (Iterator itr = content.iterator(); itr.hasNext();) {
			Chunk ch = (Chunk) itr.next();
			ch.generate(ignoreEL);
		}
		decr();
		println("}");
	}

	private void getBeanAttributes(boolean ignoreEL) {
		Set s = attributes.keySet();
		String[] keys = new String[s.size()];
		s.toArray(keys);

		for (int i = 0; i < keys.length; i++) {
			String value = (String) attributes.get(keys[i]);

			if (keys[i].equals("id")) {
				id = value;
			}
			else if (keys[i].equals("scope")) {
				scope = value;
			}
			else if (keys[i].equals("class")) {
				className = value;
			}
			else if (keys[i].equals("beanName")) {
				// beanName accepts both EL and scriptlets and resolves EL functions through
				// taglibs.
				beanName = parseAttributeValue(value, ignoreEL, true, true, String.class, taglibs, null);
			}
			else if (keys[i].equals("type")) {
				// With EL and scriptlets disallowed and String as the target, a plain value comes
				// back quoted: java.util.List becomes "java.util.List", and the next step removes
				// the quotes.
				type = parseAttributeValue(value, ignoreEL, false, false, String.class);
				if (type.startsWith("\"") && type.endsWith("\"")) { // strip the quotes of the string literal
					type = type.substring(1, type.length() - 1);
				}
			}
			else
				log.error("Key: " + keys[i] + " is invalid");
		}

	}

	public void addContent(Chunk chunk) {
		content.add(chunk);
	}
}
