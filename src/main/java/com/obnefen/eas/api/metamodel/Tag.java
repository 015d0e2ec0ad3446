/*
 * Describes a tag: its tag and TEI classes, body content, attributes and variables, a
 * dynamic-attributes switch, and whether it comes from a tag file and at which path.
 */
package com.obnefen.eas.api.metamodel;

/**
 * Model interface of DefaultTag.
 */
public interface Tag extends Namespace {
	void setTagClass(Class cls);
	Class getTagClass();
	void setTEIClass(Class cls);
	Class getTEIClass();
	void setBodyContent(String content);
	String getBodyContent();
	/**
	 * Attributes and variables have getters only.
	 */
	TagAttribute[] getTagAttributes();
	TagVariable[] getTagVariables();
	void setDynamicAttributesEnabled(boolean flag);
	boolean isDynamicAttributesEnabled();
	void setTagFile(boolean isTagFile);
	boolean isTagFile();
	void setTagFilePath(String tagFilePath);
	String getTagFilePath();
}
