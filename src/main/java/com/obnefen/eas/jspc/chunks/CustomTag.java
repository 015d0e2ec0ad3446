/*
 * Generates the Java source that creates, configures and runs one JSP custom tag handler inside a
 * compiled page. The constructor looks up the tag's TagInfo by prefix and gives the handler a
 * unique variable name. generate() first validates the attributes and builds tagData, then picks
 * the simple or the classic tag lifecycle from whether the handler class implements SimpleTag.
 * Both lifecycles print the handler creation, the parent link and the attribute setters, then the
 * body chunks collected by addContent, with scripting-variable declarations and page-context syncs
 * around them. AT_BEGIN and AT_END declarations are gathered into the shared declaredVariables map
 * rather than printed.
 */
package com.obnefen.eas.jspc.chunks;

import com.obnefen.eas.api.metamodel.Tag;
import com.obnefen.eas.api.metamodel.WebApplication;
import com.obnefen.eas.jspc.FormattingPrintWriter;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.jsp.tagext.TagAttributeInfo;
import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagInfo;
import javax.servlet.jsp.tagext.TagLibraryInfo;
import javax.servlet.jsp.tagext.TagVariableInfo;
import javax.servlet.jsp.tagext.ValidationMessage;
import javax.servlet.jsp.tagext.VariableInfo;

import org.apache.log4j.Category;

public class CustomTag extends ChunkBase {

	/**
	 * Shared by all instances; used to report validation problems instead of throwing, so
	 * generation goes on after most errors.
	 */
	static final Category log = Category.getInstance(CustomTag.class);
	Tag tag;
	/**
	 * Child chunks in the order addContent accepted them; they are generated inside the tag body,
	 * and an empty list means no body code is printed at all.
	 */
	ArrayList content = new ArrayList();
	/**
	 * Attribute name to raw value. Values are cast to String when setters are generated, and the
	 * same map resolves variable names taken from an attribute.
	 */
	Map attributes;
	/**
	 * Enclosing custom tag, or null at top level; its tagClass decides whether a classic child
	 * needs a TagAdapter.
	 */
	CustomTag parent;
	/**
	 * Java expression printed as the argument of setParent; it may be replaced through
	 * setParent(String) without changing parent.
	 */
	String parentVarName;
	String prefix;
	WebApplication webApp;
	TagInfo tagInfo;
	TagData tagData;
	String tagVarName, evalVarName;
	/**
	 * Set from tag.getTagClass() in the constructor; generate() needs it non-null for the
	 * isAssignableFrom checks and for introspection.
	 */
	Class tagClass = null; // Déclaration a zéro activée. Normalement on fournit un constructeur qui peuple ce champ...
	Map taglibs;
	/**
	 * Shared map of variable name to declaration text, such as "java.lang.String item = null;". It
	 * is only filled here, never printed by this class, and the first declaration for a name wins.
	 */
	HashMap declaredVariables;
	/**
	 * Static, so handler names stay unique across every CustomTag created in the JVM, not just
	 * within one page.
	 */
	static int tagCounter = 0;

	public CustomTag(WebApplication webApp, FormattingPrintWriter out, Tag tag, String prefix, Map attributes, Map taglibs, CustomTag parent, HashMap declaredVariables) {
		super(out);
		this.prefix = prefix;

		//--------------------------------
		this.tag = tag;
		//--------------------------------

		this.attributes = attributes;
		// taglibs must map this prefix to a TagLibraryInfo; an unknown prefix gives null here and
		// fails on the next line.
		TagLibraryInfo tagLibInfo = (TagLibraryInfo) taglibs.get(prefix);
		this.tagInfo = tagLibInfo.getTag(tag.getName());

		this.webApp = webApp;
		this.taglibs = taglibs;
		this.parent = parent;

		// ---------------------------------
		// Fill out the tagClass variable...
		// ---------------------------------
		this.tagClass = tag.getTagClass();

		this.declaredVariables = declaredVariables;

		if (parent == null) {
			// The literal text "null" is printed, so the generated code calls setParent(null) for
			// a top-level tag.
			parentVarName = "null";
		} else {
			// The parent's handler variable is already fixed, because its constructor ran before
			// this child was created.
			parentVarName = parent.getTagVarName();
		}

		// Dashes are not legal in Java identifiers, so they become underscores before the counter
		// is appended; a tag "for-each" built when the counter is 3 gets "for_each3", and its
		// start-tag result is held in "eval_for_each3".
		tagVarName = tag.getName().replace('-', '_') + tagCounter;
		evalVarName = "eval_" + tagVarName;
		++tagCounter;

	}

	public TagInfo getTagInfo() { return tagInfo; }

	// Lazily loaded classes used for the type checks below
	static Class simpleTagClass, bodyTagClass, iterationTagClass, tryCatchFinallyClass, jspFragmentClass, dynamicAttributesClass, booleanClass, byteClass, characterClass, doubleClass, floatClass, integerClass, shortClass, longClass;
	
	/**
	 * Prints the full invocation code for this tag and, through the lifecycle methods, for every
	 * chunk in its body.
	 */
	public void generate(boolean ignoreEL) {
		// Must run first: it sets tagData, which the getVariableInfo call below reads.
		validateAttributes();
		TagVariableInfo[] staticVarInfo = tagInfo.getTagVariableInfos();
		// Variables from the tag's extra info for these exact attribute values, as opposed to the
		// fixed TLD variables read just above.
		VariableInfo[] dynamicVarInfo = tagInfo.getVariableInfo(tagData);

		// Each SPI class is loaded once with Class.forName and cached in a static field; a missing
		// class becomes a NoClassDefFoundError. The same pattern repeats below.
		Class c = simpleTagClass; 
		if (c == null) {
			try {
				c = Class.forName("javax.servlet.jsp.tagext.SimpleTag");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			simpleTagClass = c;
		}
		if (c.isAssignableFrom(tagClass)) {
			// Simple tag handler lifecycle
			generateSimpleTagLifeCycle(staticVarInfo, dynamicVarInfo, ignoreEL);
		} else {
			// Classic tag handler lifecycle
			generateClassicTagLifeCycle(staticVarInfo, dynamicVarInfo, ignoreEL);
		}
	}

	/**
	 * The handler gets the page context and its parent, attribute setters run, and the body
	 * becomes a JspFragment passed to setJspBody. One doTag() call then runs it, and the variables
	 * are refreshed afterwards.
	 */
	void generateSimpleTagLifeCycle(TagVariableInfo[] staticVars, VariableInfo[] dynamicVars, boolean ignoreEL) {

		// ----------------------------------------------
		// Create the tagHandler var.
		// ----------------------------------------------
		println("final " + tagClass.getName() + " " + tagVarName + " = new " + tagClass.getName() + "();");
		// A simple tag takes a JspContext; the parent needs no adapter because setParent here
		// accepts any JspTag.
		println(tagVarName + ".setJspContext(pageContext);");

		// ----------------------------------------------
		// Set Parent...
		// ----------------------------------------------
		println(tagVarName + ".setParent(" + parentVarName + ");");

		// ----------------------------------------------
		// Set the values of the attributes...
		// ----------------------------------------------
		generateSetters(ignoreEL);

		// ----------------------------------------------
		// Declare all AT_BEGIN variables
		// ----------------------------------------------
		declareScriptingVariables(staticVars, dynamicVars, new int[] { VariableInfo.AT_BEGIN });

		// ----------------------------------------------
		// Create the setJspBody(JspFragment)...
		// ----------------------------------------------
		Iterator itr = content.iterator();
		// The fragment is only created when the tag has body chunks, so an empty tag gets no
		// setJspBody call.
		if (itr.hasNext()) {
			println(tagVarName + ".setJspBody(new JspFragmentBase(pageContext) {");
			incr();
			println("public void doInvoke(JspWriter out) throws JspException, IOException, ELException {");
			incr();
			// With declareLocally set, AT_BEGIN and NESTED variables become locals of doInvoke,
			// because code in the anonymous class cannot assign the page method's locals.
			declareScriptingVariables(staticVars, dynamicVars, new int[] { VariableInfo.AT_BEGIN, VariableInfo.NESTED }, true);
			// Each time the fragment is invoked, these locals are loaded from the page context,
			// picking up what the handler stored there before invoking it.
			syncScriptingVariables(staticVars, dynamicVars, new int[] { VariableInfo.AT_BEGIN, VariableInfo.NESTED });

			// Gives the body code a session local inside doInvoke; getSession(false) yields null
			// when no session exists rather than creating one.
			println("HttpSession session = ((HttpServletRequest)pageContext.getRequest()).getSession(false);");

			while (itr.hasNext()) {
				Chunk ch = (Chunk) itr.next();
				// Children write into the same writer, so their code lands inside doInvoke at the
				// current indentation.
				ch.generate(ignoreEL);
			}

			decr();
			println("}");
			decr();
			println("});");
		}

		// ----------------------------------------------
		// Create the doTag()...
		// ----------------------------------------------
		println(tagVarName + ".doTag();");

		// ----------------------------------------------
		// Declare the AT_END vars and sync the AT_BEGIN and AT_END vars again...
		// ----------------------------------------------
		declareScriptingVariables(staticVars, dynamicVars, new int[] { VariableInfo.AT_END });
		// AT_BEGIN variables are re-read as well as AT_END ones, so page code after the tag sees
		// the handler's final values.
		syncScriptingVariables(staticVars, dynamicVars, new int[] { VariableInfo.AT_BEGIN, VariableInfo.AT_END });

	}

	/**
	 * Emits try { doStartTag; optional body loop; doEndTag } and an optional catch for
	 * TryCatchFinally handlers. A finally block always calls release(), with doFinally() first for
	 * those handlers. BodyTag handlers get a nested try/finally that pops the body buffer.
	 */
	void generateClassicTagLifeCycle(TagVariableInfo[] staticVars, VariableInfo[] dynamicVars, boolean ignoreEL) {

		// ----------------------------------------------
		// Create the tagHandler var.
		// ----------------------------------------------
		println("final " + tagClass.getName() + " " + tagVarName + " = new " + tagClass.getName() + "();");
		println(tagVarName + ".setPageContext(pageContext);");

		// ----------------------------------------------
		// Set Parent...
		// ----------------------------------------------
		Class c = simpleTagClass;
		if (c == null) {
			try {
				c = Class.forName("javax.servlet.jsp.tagext.SimpleTag");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			simpleTagClass = c;
		}
		// A classic Tag.setParent needs a Tag, so a SimpleTag parent is wrapped in a TagAdapter;
		// setParent(String) changes only the variable name printed, not this check.
		if (parent != null && c.isAssignableFrom(parent.tagClass)) {
			println(tagVarName + ".setParent(new TagAdapter(" + parentVarName + "));");
		} else {
			println(tagVarName + ".setParent(" + parentVarName + ");");
		}

		// ----------------------------------------------
		// Set the values of the attributes...
		// ----------------------------------------------
		generateSetters(ignoreEL);

		String evalBufferedString;
		// Only the exact version string "2.2" selects the older constant name EVAL_BODY_TAG; any
		// other value, null included, uses EVAL_BODY_BUFFERED.
		if ("2.2".equals(webApp.getSpecVersion())) {
			evalBufferedString = "BodyTag.EVAL_BODY_TAG";
		} else {
			evalBufferedString = "BodyTag.EVAL_BODY_BUFFERED";
		}

		// ----------------------------------------------
		// Declare all AT_BEGIN variables
		// ----------------------------------------------
		declareScriptingVariables(staticVars, dynamicVars, new int[] { VariableInfo.AT_BEGIN });

		// ----------------------------------------------
		// Create the doStartTag()...
		// ----------------------------------------------
		println("try {");
		incr();
		// The start-tag result is kept in the eval variable, because later tests compare it to
		// SKIP_BODY and to the buffered constant, and the finally block tests it too.
		println("int " + evalVarName + " = " + tagVarName + ".doStartTag();");

		Iterator itr = content.iterator();
		if (itr.hasNext()) {
			println("if(" + evalVarName + " != Tag.SKIP_BODY) {");
			incr();
			// NESTED variables are printed as locals inside the if block, so they exist only while
			// the body runs.
			declareScriptingVariables(staticVars, dynamicVars, new int[] { VariableInfo.NESTED });
			c = bodyTagClass;
			if (c == null) {
				try {
					c = Class.forName("javax.servlet.jsp.tagext.BodyTag");
				} catch (ClassNotFoundException e) {
					throw new NoClassDefFoundError(e.getMessage());
				}
				bodyTagClass = c;
			}
			// For BodyTag handlers an extra try opens here, closed later by a finally that pops
			// the pushed body even when the body throws.
			if (c.isAssignableFrom(tagClass)) {
				println("try {");
				incr();
			}

			println("if(" + evalVarName + " == " + evalBufferedString + ") {");
			incr();

			c = bodyTagClass;
			if (c == null) {
				try {
					c = Class.forName("javax.servlet.jsp.tagext.BodyTag");
				} catch (ClassNotFoundException e) {
					throw new NoClassDefFoundError(e.getMessage());
				}
				bodyTagClass = c;
			}
			if (!c.isAssignableFrom(tagClass)) {
				// The check happens at generation time, but the printed throw fires only at run
				// time, and only if the handler really returns the buffered value.
				println("throw new JspTagException(\"Since tag handler class " + tagVarName + " does not implement BodyTag, it can\'t return Tag.EVAL_BODY_BUFFERED\");");
			} else {
				// The body writer replaces out so body output is buffered into the handler's
				// BodyContent; popBody in the finally restores it.
				println("out = pageContext.pushBody();");
				println(tagVarName + ".setBodyContent((BodyContent) out);");
				println(tagVarName + ".doInitBody();");
			}

			decr();
			println("}");

			println("do {");
			incr();
			// Runs at the top of every pass, so variables the handler changes in doAfterBody are
			// visible on the next iteration.
			syncScriptingVariables(staticVars, dynamicVars, new int[] { VariableInfo.AT_BEGIN, VariableInfo.NESTED });
			while (itr.hasNext()) {
				Chunk ch = (Chunk) itr.next();
				ch.generate(ignoreEL);
			}

			// Closes the do block's indentation before the while is printed on the same line as
			// the closing brace.
			decr();
			c = iterationTagClass;
			if (c == null) {
				try {
					c = Class.forName("javax.servlet.jsp.tagext.IterationTag");
				} catch (ClassNotFoundException e) {
					throw new NoClassDefFoundError(e.getMessage());
				}
				iterationTagClass = c;
			}
			if (c.isAssignableFrom(tagClass)) {
				// Only IterationTag handlers can repeat the body; for any other handler
				// "while(false)" makes the body run once.
				println("} while(" + tagVarName + ".doAfterBody() == IterationTag.EVAL_BODY_AGAIN);");
			} else {
				println("} while(false);");
			}

			c = bodyTagClass;
			if (c == null) {
				try {
					c = Class.forName("javax.servlet.jsp.tagext.BodyTag");
				} catch (ClassNotFoundException e) {
					throw new NoClassDefFoundError(e.getMessage());
				}
				bodyTagClass = c;
			}
			if (c.isAssignableFrom(tagClass)) {
				decr();
				println("} finally {");
				incr();
				println("if(" + evalVarName + " == " + evalBufferedString + ") {");
				incr();
				println("out = pageContext.popBody();");
				decr();
				println("}");
				decr();
				println("}");
			}
			// Closes the "if not SKIP_BODY" block opened before the body.
			decr();
			println("}");
		}

		// ----------------------------------------------
		// Create the doEndTag()...
		// ----------------------------------------------
		println("if(" + tagVarName + ".doEndTag() == Tag.SKIP_PAGE) {");
		incr();
		println("throw new SkipPageException();");
		decr();
		println("}");
		// Drops back to the outer try's level so the catch or finally lines up with it.
		decr();
		c = tryCatchFinallyClass;
		if (c == null) {
			try {
				c = Class.forName("javax.servlet.jsp.tagext.TryCatchFinally");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			tryCatchFinallyClass = c;
		}
		// A TryCatchFinally handler gets any Throwable via doCatch; if doCatch returns normally
		// the exception is not rethrown.
		if (c.isAssignableFrom(tagClass)) {
			println("} catch(Throwable t) {");
			incr();
			println("try { " + tagVarName + ".doCatch(t); }");
			// Anything doCatch throws is rethrown as is when it is a RuntimeException,
			// ThreadDeath, IOException or JspException; any other Throwable is wrapped in a
			// JspException with it as cause.
			println("catch (java.lang.RuntimeException __e) { throw __e; }");
			println("catch (java.lang.ThreadDeath __e) { throw __e; }");
			println("catch (java.lang.Throwable __e) { ");
			incr();
			println("if(__e instanceof java.io.IOException) { throw (java.io.IOException)__e; }");
			println("if(__e instanceof javax.servlet.jsp.JspException) { throw (javax.servlet.jsp.JspException)__e; }");
			println("javax.servlet.jsp.JspException __jx = new javax.servlet.jsp.JspException(__e); ");
			println("__jx.initCause(__e);");
			println("throw __jx;");
			decr();
			println("}");
			decr();
		}
		println("} finally {");
		incr();
		c = tryCatchFinallyClass;
		if (c == null) {
			try {
				c = Class.forName("javax.servlet.jsp.tagext.TryCatchFinally");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			tryCatchFinallyClass = c;
		}
		if (c.isAssignableFrom(tagClass)) {
			println(tagVarName + ".doFinally();");
		}
		// In the finally block, so the handler is released after normal completion, skipped pages
		// and exceptions alike.
		println(tagVarName + ".release();");
		decr();
		println("}");

		// AT_END variables are declared only after the whole try/finally, since they become valid
		// only after doEndTag.
		declareScriptingVariables(staticVars, dynamicVars, new int[] { VariableInfo.AT_END });
		syncScriptingVariables(staticVars, dynamicVars, new int[] { VariableInfo.AT_BEGIN, VariableInfo.AT_END });

	}

	/**
	 * This processes variables from TagExtraInfo first, then from the TLD, keeping those whose
	 * scope is in "scopes". NESTED variables, and all of them when declareLocally is true, are
	 * printed here as locals. AT_BEGIN and AT_END variables go into the shared declaredVariables
	 * map instead. For example, "java.lang.String item = null;" is stored under "item".
	 */
	protected void declareScriptingVariables(TagVariableInfo[] staticVars, VariableInfo[] dynamicVars, int scopes[]) {
		// Delegates with declareLocally false, so AT_BEGIN and AT_END declarations go to the
		// shared map.
		declareScriptingVariables(staticVars, dynamicVars, scopes, false);
	}

	/**
	 * As the three-argument form; declareLocally is true while a simple tag's body fragment is
	 * generated: its AT_BEGIN variables are then printed as locals of doInvoke too, since an
	 * inner class cannot assign the page's locals.
	 */
	protected void declareScriptingVariables(TagVariableInfo[] staticVars, VariableInfo[] dynamicVars, int scopes[], boolean declareLocally) {

		// ----------------------------------------------
		// First the dynamic vars...
		// ----------------------------------------------
		if (dynamicVars != null) {
			for (int v = 0; v < dynamicVars.length; v++) {
				// Variables whose declare flag is false are skipped: they are assumed to exist
				// already and are only synced.
				if (dynamicVars[v].getDeclare() == true) {
					for (int s = 0; s < scopes.length; s++) {
						if (scopes[s] == dynamicVars[v].getScope()) {

							String varName = dynamicVars[v].getVarName();
							String decl = dynamicVars[v].getClassName() + " " + varName + " = null;";
							// NESTED declarations always print, since they live inside the body
							// block and can be declared again by each tag.
							if (scopes[s] == VariableInfo.NESTED || declareLocally) {
								println(decl);
							} else {
								// A repeat of the exact same text is silently accepted; different
								// text for the same name is logged and the first declaration is
								// kept.
								String oldDecl = (String) declaredVariables.get(varName);
								if (oldDecl == null) {
									declaredVariables.put(varName, decl);
								} else {
									if (!oldDecl.equals(decl)) {
										log.error("Conflicting declarations of scripting variable " + "\"" + varName + "\"");
									}
								}
							}
							// Stops at the first matching scope, so duplicate entries in scopes
							// cannot declare a variable twice.
							break;
						}
					}
				}
			}
		}

		// ----------------------------------------------
		// Second the static vars...
		// ----------------------------------------------
		if (staticVars != null) {
			for (int v = 0; v < staticVars.length; v++) {
				if (staticVars[v].getDeclare() == true) {
					for (int s = 0; s < scopes.length; s++) {
						if (scopes[s] == staticVars[v].getScope()) {
							String varName = staticVars[v].getNameGiven();
							// With no fixed name, the variable is named by an attribute's value:
							// if the TLD names attribute "var" and the tag has var="row", the
							// variable is "row".
							if (varName == null) {
								String attrName = staticVars[v].getNameFromAttribute();
								varName = (String) attributes.get(attrName);
							}
							String decl = staticVars[v].getClassName() + " " + varName + " = null;";
							if (scopes[s] == VariableInfo.NESTED || declareLocally) {
								println(decl);
							} else {
								String oldDecl = (String) declaredVariables.get(varName);
								if (oldDecl == null) {
									declaredVariables.put(varName, decl);
								} else {
									if (!oldDecl.equals(decl)) {
										log.error("Conflicting declarations of scripting variable " + "\"" + varName + "\"");
									}
								}
							}
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * For every declared variable in the given scopes, prints an assignment from
	 * pageContext.findAttribute; an "item" of type java.lang.String yields: item =
	 * (java.lang.String)pageContext.findAttribute("item");. A missing attribute makes the variable
	 * null.
	 */
	protected void syncScriptingVariables(TagVariableInfo[] staticVars, VariableInfo[] dynamicVars, int scopes[]) {

		// ----------------------------------------------
		// First the dynamic vars
		// ----------------------------------------------
		if (dynamicVars != null) {
			for (int v = 0; v < dynamicVars.length; v++) {
				if (dynamicVars[v].getDeclare() == true) {
					for (int s = 0; s < scopes.length; s++) {
						if (scopes[s] == dynamicVars[v].getScope()) {
							println(dynamicVars[v].getVarName() + " = (" + dynamicVars[v].getClassName() + ")" + "pageContext.findAttribute(\"" + dynamicVars[v].getVarName()
									+ "\");");
						}
					}
				}
			}
		}

		// ----------------------------------------------
		// Second the static vars
		// ----------------------------------------------
		if (staticVars != null) {
			for (int v = 0; v < staticVars.length; v++) {
				if (staticVars[v].getDeclare() == true) {
					for (int s = 0; s < scopes.length; s++) {
						if (scopes[s] == staticVars[v].getScope()) {
							String varName = staticVars[v].getNameGiven();

							// -----------------------------------
							// Should we use attribute name...
							// -----------------------------------
							String attrName = null;
							if (varName == null) {
								attrName = staticVars[v].getNameFromAttribute();
								varName = (String) attributes.get(attrName);
								// For a name taken from an attribute, the page-context key looked
								// up is the variable name itself, not the attribute's name.
								attrName = varName;
							} else {
								attrName = varName;
							}
							println(varName + " = (" + staticVars[v].getClassName() + ")" + "pageContext.findAttribute(\"" + attrName + "\");");
						}
					}
				}
			}
		}
	}

	/* ----------------------------------------------
	 * validateAttributes
	 * ----------------------------------------------
	 */
	protected void validateAttributes() {

		// Checks the attributes against the TLD, only logging errors, then builds tagData and runs
		// the tag's own validation.
		Set s = attributes.keySet();
		String[] attributeNames = new String[s.size()];
		TagAttributeInfo[] tldAttributes = tagInfo.getAttributes();

		for (int i = 0; i < tldAttributes.length; ++i) {
			// A key mapped to null counts as missing, the same as an absent key.
			if (tldAttributes[i].isRequired() == true && attributes.get(tldAttributes[i].getName()) == null) {
				log.error(prefix + ":" + tag.getName() + ": Attribute " + "\"" + tldAttributes[i].getName() + "\"" + " is required according to tld");
			}
		}

		s.toArray(attributeNames);

		boolean found;
		for (int i = 0; i < attributeNames.length; ++i) {
			found = false;
			for (int j = 0; j < tldAttributes.length; ++j) {
				// Name matching here is case-sensitive, unlike the setter lookup in
				// generateSetters.
				if (attributeNames[i].equals(tldAttributes[j].getName()) == true) {
					found = true;
					break;
				}
			}

			// The attribute is not in the tld and the tag takes no dynamic attributes
			if (!found && !tagInfo.hasDynamicAttributes()) {
				log.error(prefix + ":" + tag.getName() + ": Attribute " + "\"" + attributeNames[i] + "\"" + " is not in tld");
			}
		}

		// Create tagData...
		tagData = null;
		if (attributes.size() > 0) {
			// Hashtable rejects null keys and values, so every attribute must have a non-null name
			// and value here.
			tagData = new TagData(new Hashtable(attributes));
		} else {
			tagData = new TagData(new Hashtable());
		}

		// A null result means no messages; each message is logged and generation goes on.
		ValidationMessage[] messages = tagInfo.validate(tagData);
		if (messages != null) {
			for (int i = 0; i < messages.length; ++i) {
				log.error("Validation error for tagData " + "\"" + tag.getName() + "\"" + ": " + messages[i].getMessage());
			}
		}

		return;
	}

	/* ----------------------------------------------
	 * generateSetters
	 * ----------------------------------------------
	 */
	private void generateSetters(boolean ignoreEL) {
		// For each attribute, finds its TLD entry and the handler's bean property, converts the
		// value to a Java expression and prints either the setter call or a setDynamicAttribute
		// call.
		Set s = attributes.keySet();
		String[] attributeNames = new String[s.size()];
		s.toArray(attributeNames);

		Class writeType;
		Method writeMethod;
		PropertyDescriptor[] propertyDescriptors = (PropertyDescriptor[]) null;

		try {
			// JavaBeans introspection supplies the handler's properties; on failure the error is
			// logged and the descriptor array stays null.
			BeanInfo tagClassInfo = Introspector.getBeanInfo(tagClass);
			propertyDescriptors = tagClassInfo.getPropertyDescriptors();

			if (log.isDebugEnabled()) {
				log.debug("Properties for tag " + tagClass + ":");
				for (int j = 0; j < propertyDescriptors.length; ++j) {
					log.debug("  property: " + propertyDescriptors[j].getName());
				}
			}
		} catch (IntrospectionException e) {
			log.error("generateSetters", e);
		}

		TagAttributeInfo[] tldAttributes = tagInfo.getAttributes();
		TagAttributeInfo attrInfo;

		for (int i = 0; i < attributeNames.length; ++i) {
			writeType = null;
			writeMethod = null;
			attrInfo = null;

			for (int j = 0; j < tldAttributes.length; ++j) {
				if (attributeNames[i].equals(tldAttributes[j].getName())) {
					attrInfo = tldAttributes[j];
					break;
				}
			}

			// An attribute with no TLD entry, such as a dynamic one, is treated as accepting
			// request-time values.
			boolean canBeRequestTime = (attrInfo == null) ? true : attrInfo.canBeRequestTime();

			try {
				for (int j = 0; j < propertyDescriptors.length; j++) {
					// Property names match case-insensitively and the loop does not stop, so with
					// several matches the last descriptor wins.
					if (attributeNames[i].equalsIgnoreCase(propertyDescriptors[j].getName())) {
						writeType = propertyDescriptors[j].getPropertyType();
						writeMethod = propertyDescriptors[j].getWriteMethod();
						propertyDescriptors[j].getPropertyEditorClass();
					}
				}
			} catch (Exception e) {
				log.error("generateSetters", e);
			}

			Object value = attributes.get(attributeNames[i]);
			Class c = jspFragmentClass;
			if (c == null) {
				try {
					c = Class.forName("javax.servlet.jsp.tagext.JspFragment");
				} catch (ClassNotFoundException e) {
					throw new NoClassDefFoundError(e.getMessage());
				}
				jspFragmentClass = c;
			}
			// A JspFragment property, or a TLD attribute marked as a fragment, gets a generated
			// fragment instead of a converted value.
			if (c.equals(writeType) || (attrInfo != null && attrInfo.isFragment() == true)) {
				// We have a valued or forced jsp:attribute tag.
				
				// ----------------------------------------------
				// Generate Anonymouse JspFragment
				// ----------------------------------------------
				
				String body = (String) value;
				// A body starting with "%" is logged and the attribute is skipped, so no setter is
				// printed for it.
				if (body.startsWith("%")) {
					// The body must not contain Java code; the attribute is skipped.
					log.error("Body for jsp:attribute must be scriptless");
					continue;
				} else {
					// The body is passed through escapeText and placed in a string literal that
					// the fragment prints as it is when invoked.
					value = "new JspFragmentBase(pageContext) {\n" + "        public void doInvoke(JspWriter out) throws IOException {\n" + "            out.print(\"" + escapeText(body) + "\");\n" + "        }}";
				}
			} else {
				// Other values go through parseAttributeValue with the property type and this tag
				// library's prefix; canBeRequestTime is passed for both of its two flags.
				value = parseAttributeValue((String) value, ignoreEL, canBeRequestTime, canBeRequestTime, writeType, taglibs, tagInfo.getTagLibrary().getPrefixString());
			}

			// With no setter and no dynamic-attribute support nothing is printed, so the attribute
			// is dropped without a message.
			if (writeMethod == null) {
				if (tagInfo.hasDynamicAttributes()) {

					// -----------------------------
					// Ensure tagClass implements DynamicAttributes!!!
					// -----------------------------
					c = dynamicAttributesClass;
					if (c == null) {
						try {
							c = Class.forName("javax.servlet.jsp.tagext.DynamicAttributes");
						} catch (ClassNotFoundException e) {
							throw new NoClassDefFoundError(e.getMessage());
						}
						dynamicAttributesClass = c;
					}
					// A tag declared to take dynamic attributes must have a handler implementing
					// DynamicAttributes; otherwise generation stops with an
					// IllegalArgumentException.
					if (!c.isAssignableFrom(tagClass)) {
						throw new IllegalArgumentException("Writemethod for " + attributeNames[i] + " not found in tag " + tagClass);
					}
					// A null namespace URI is printed, and the attribute's name becomes the local
					// name.
					println(tagVarName + ".setDynamicAttribute(null, \"" + attributeNames[i] + "\", " + value + ");");
				}
			} else {
				println(tagVarName + "." + writeMethod.getName() + "(" + value + ");");
			}
		}
		return;
	}

	/**
	 * Wraps a value expression in the conversion for the target type: a primitive gets the
	 * wrapper's valueOf and the matching xxxValue(), a wrapper gets valueOf alone, and char types
	 * take charAt(0). For int, the value "\"42\"" becomes Integer.valueOf("42").intValue(). Any
	 * other type returns the value unchanged.
	 */
	private String getValueString(String value, Class type) {
		if (type.equals(Boolean.TYPE)) {
			return "Boolean.valueOf(" + value + ").booleanValue()";
		} else {
			Class c = booleanClass;
			if (c == null) {
				try {
					c = Class.forName("java.lang.Boolean");
				} catch (ClassNotFoundException e) {
					throw new NoClassDefFoundError(e.getMessage());
				}
				booleanClass = c;
			}
			if (type.equals(c)) {
				return "Boolean.valueOf(" + value + ")";
			} else if (type.equals(Byte.TYPE)) {
				return "Byte.valueOf(" + value + ").byteValue()";
			} else {
				Class c1 = byteClass;
				if (c1 == null) {
					try {
						c1 = Class.forName("java.lang.Byte");
					} catch (ClassNotFoundException e) {
						throw new NoClassDefFoundError(e.getMessage());
					}
					byteClass = c1;
				}
				if (type.equals(c1)) {
					return "Byte.valueOf(" + value + ")";
				} else if (type.equals(Character.TYPE)) {
					return "(" + value + ").charAt(0)";
				} else {
					Class c2 = characterClass;
					if (c2 == null) {
						try {
							c2 = Class.forName("java.lang.Character");
						} catch (ClassNotFoundException e) {
							throw new NoClassDefFoundError(e.getMessage());
						}
						characterClass = c2;
					}
					if (type.equals(c2)) {
						return "new Character((" + value + ").charAt(0))";
					} else if (type.equals(Double.TYPE)) {
						return "Double.valueOf(" + value + ").doubleValue()";
					} else {
						Class c3 = doubleClass;
						if (c3 == null) {
							try {
								c3 = Class.forName("java.lang.Double");
							} catch (ClassNotFoundException e) {
								throw new NoClassDefFoundError(e.getMessage());
							}
							doubleClass = c3;
						}
						if (type.equals(c3)) {
							return "Double.valueOf(" + value + ")";
						} else if (type.equals(Float.TYPE)) {
							return "Float.valueOf(" + value + ").floatValue()";
						} else {
							Class c4 = floatClass;
							if (c4 == null) {
								try {
									c4 = Class.forName("java.lang.Float");
								} catch (ClassNotFoundException e) {
									throw new NoClassDefFoundError(e.getMessage());
								}
								floatClass = c4;
							}
							if (type.equals(c4)) {
								return "Float.valueOf(" + value + ")";
							} else if (type.equals(Integer.TYPE)) {
								return "Integer.valueOf(" + value + ").intValue()";
							} else {
								Class c5 = integerClass;
								if (c5 == null) {
									try {
										c5 = Class.forName("java.lang.Integer");
									} catch (ClassNotFoundException e) {
										throw new NoClassDefFoundError(e.getMessage());
									}
									integerClass = c5;
								}
								if (type.equals(c5)) {
									return "Integer.valueOf(" + value + ")";
								} else if (type.equals(Short.TYPE)) {
									return "Short.valueOf(" + value + ").shortValue()";
								} else {
									Class c6 = shortClass;
									if (c6 == null) {
										try {
											c6 = Class.forName("java.lang.Short");
										} catch (ClassNotFoundException e) {
											throw new NoClassDefFoundError(e.getMessage());
										}
										shortClass = c6;
									}
									if (type.equals(c6)) {
										return "Short.valueOf(" + value + ")";
									} else if (type.equals(Long.TYPE)) {
										return "Long.valueOf(" + value + ").longValue()";
									} else {
										Class c7 = longClass;
										if (c7 == null) {
											try {
												c7 = Class.forName("java.lang.Long");
											} catch (ClassNotFoundException e) {
												throw new NoClassDefFoundError(e.getMessage());
											}
											longClass = c7;
										}
										if (type.equals(c7)) {
											return "Long.valueOf(" + value + ")";
										} else {
											return value;
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	// ----------------------------------------------
	// addContent
	// ----------------------------------------------
	public void addContent(Chunk c) {
		// For a tag whose body content is "empty", whitespace-only Text is dropped silently; any
		// other chunk is logged and dropped, so the content list stays empty.
		if ("empty".equals(tag.getBodyContent())) {
			if (c instanceof Text && ((Text) c).content.trim().length() == 0) {
				return;
			} else {
				log.error("Tag " + tag.getName() + " does not accept content");
				return;
			}
		}

		content.add(c);
	}

	/**
	 * Read by the constructors of child tags to build the parent argument of their setParent
	 * calls.
	 */
	public String getTagVarName() {
		return tagVarName;
	}

	/**
	 * Changes only the printed parent expression; the parent field used for the TagAdapter check
	 * stays the same.
	 */
	public void setParent(String parentVarName) {
		this.parentVarName = parentVarName;
	}

}
