/*
 * Describes a tag library: its URI and location, display name and icons, library and JSP version
 * strings, and its tags, listener classes and validator.
 */
package com.obnefen.eas.api.metamodel;

/**
 * Model interface of DefaultTagLibrary.
 */
public interface TagLibrary extends Namespace {
	void setURI(String uri);
	String getURI();
	void setDisplayName(String name);
	String getDisplayName();
	void setSmallIcon(String location);
	String getSmallIcon();
	void setLargeIcon(String location);
	String getLargeIcon();
	void setTagLibraryVersion(String version);
	String getTagLibraryVersion();
	void setJSPVersion(String version);
	String getJSPVersion();
	Tag[] getTags();
	/**
	 * Listener classes can be added singly or set as a whole array; tags and the validator have
	 * getters only.
	 */
	void addListenerClass(Class cls);
	void setListenerClasses(Class[] classes);
	Class[] getListenerClasses();
	TagValidator getValidator();
	String getLocation();
	void setLocation(String location);
}
