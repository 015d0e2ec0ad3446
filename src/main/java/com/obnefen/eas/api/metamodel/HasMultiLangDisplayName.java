package com.obnefen.eas.api.metamodel;

/**
 * An element of the portlet descriptor with a display name per language.
 */
public interface HasMultiLangDisplayName {
	void setDisplayName(String lang, String displayName);
}
