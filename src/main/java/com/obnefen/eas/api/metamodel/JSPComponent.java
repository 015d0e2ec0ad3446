package com.obnefen.eas.api.metamodel;

/**
 * Model interface of DefaultJSPComponent.
 */
public interface JSPComponent extends WebComponent {
	void setJSPFilename(String fn);
	String getJSPFilename();
}
