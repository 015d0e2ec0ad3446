package com.obnefen.eas.api.metamodel;

/**
 * Mixin: HasMultiLangDisplayName.
 */
public interface HasMultiLangDisplayName {
	void setDisplayName(String lang, String displayName);
}
