/*
 * Holds one JSP property group's settings, keyed by a URL pattern: EL and scripting switches, a
 * page encoding, prelude and coda arrays, and a forced input type.
 */
package com.obnefen.eas.api.metamodel;

/**
 * Model interface of DefaultJSPPropertyGroup.
 */
public interface JSPPropertyGroup extends ModelElement {
	void setURLPattern(String pattern);
	String getURLPattern();
	void setELDisabled(boolean disabled);
	boolean isELDisabled();
	void setScriptingDisabled(boolean disabled);
	boolean isScriptingDisabled();
	void setPageEncoding(String encoding);
	String getPageEncoding();
	/**
	 * Preludes and codas are set and read only as whole arrays; there is no add method.
	 */
	void setPreludes(String[] preludes);
	String[] getPreludes();
	void setCodas(String[] codas);
	String[] getCodas();
	void setForcedInputType(String forcedInputType);
	String getForcedInputType();
}
