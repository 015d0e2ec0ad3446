package com.obnefen.eas.api.metamodel.impl;

import com.obnefen.eas.api.metamodel.MetaModelVisitor;
import com.obnefen.eas.api.metamodel.Tag;
import com.obnefen.eas.api.metamodel.TagLibrary;
import com.obnefen.eas.api.metamodel.TagValidator;
import com.obnefen.eas.api.metamodel.TypePredicate;

import java.util.ArrayList;

/**
 * Default implementation of the <code>TagLibrary</code> interface.
 *
 * @see TagLibrary
 */
public class DefaultTagLibrary
		extends AbstractNamespace
		implements TagLibrary
{
	/**
	 * The URI of this <code>TagLibrary</code>.
	 */
	protected String uri;
	
	/**
	 * The location of this <code>TagLibrary</code>.
	 */
	protected String location;
	
	/**
	 * The version of this <code>TagLibrary</code>.
	 */
	protected String tagLibraryVersion;
	
	/**
	 * The version of JSP required to use this <code>TagLibrary</code>.
	 */
	protected String jspVersion;
	
	/**
	 * The listener classes for this <code>TagLibrary</code>.
	 */
	protected ArrayList listenerClasses = new ArrayList();
	
	/**
	 * The name of this <code>TagLibrary</code>.
	 */
	protected String displayName;
	
	/**
	 * The "small icon" resource position of this <code>TagLibrary</code>.
	 */
	protected String smallIcon;
	
	/**
	 * The "large icon" resource position of this <code>TagLibrary</code>.
	 */
	protected String largeIcon;
	
	/**
	 * Sets the <code>URI</code> for this <code>TagLibrary</code>.
	 */
	public void setURI(String uri) {
		// The URI and the location are separate fields and are set independently.
		this.uri = uri;
	}
	
	/**
	 * Returns the <code>URI</code> for this <code>TagLibrary</code>.
	 */
	public String getURI() {
		return this.uri;
	}
	
	/**
	 * Sets the name for this <code>TagLibrary</code>.
	 */
	public void setDisplayName(String name) {
		this.displayName = name;
	}
	
	/**
	 * Returns the name for this <code>TagLibrary</code>.
	 */
	public String getDisplayName() {
		return this.displayName;
	}
	
	/**
	 * Sets the "small icon" location for this <code>TagLibrary</code>.
	 */
	public void setSmallIcon(String location) {
		this.smallIcon = location;
	}
	
	/**
	 * Returns the "small icon" location for this <code>TagLibrary</code>.
	 */
	public String getSmallIcon() {
		return this.smallIcon;
	}
	
	/**
	 * Sets the "large icon" location for this <code>TagLibrary</code>.
	 */
	public void setLargeIcon(String location) {
		this.largeIcon = location;
	}
	
	/**
	 * Returns the "large icon" location for this <code>TagLibrary</code>.
	 */
	public String getLargeIcon() {
		return this.largeIcon;
	}

	/**
	 * Sets the version for this <code>TagLibrary</code>.
	 */
	public void setTagLibraryVersion(String version) {
		this.tagLibraryVersion = version;
	}
	
	/**
	 * Returns the version for this <code>TagLibrary</code>.
	 */
	public String getTagLibraryVersion() {
		return this.tagLibraryVersion;
	}

	/**
	 * Sets the required version of JSP to use this <code>TagLibrary</code>.
	 */
	public void setJSPVersion(String version) {
		this.jspVersion = version;
	}
	
	/**
	 * Returns the required version of JSP to use this <code>TagLibrary</code>.
	 */
	public String getJSPVersion() {
		return this.jspVersion;
	}

	/**
	 * Filled in on first use by getTags and shared by all instances.
	 */
	private static Class tagClass;
	/**
	 * Returns the tags that have been added to this <code>TagLibrary</code>.
	 */
	public Tag[] getTags() {
        Class cls = tagClass;
        
        if (cls == null) {
            try {
                cls = tagClass = Class.forName("com.obnefen.eas.api.metamodel.Tag");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
        }
        
		// Only children of type Tag are returned. A TagValidator child is left out.
		return (Tag[]) selectModelElements(new TypePredicate(cls), new Tag[0]);
	}

	/**
	 * Adds a listener class to this <code>TagLibrary</code>.
	 */
	public void addListenerClass(Class cls) {
		// Duplicates are kept, and classes stay in the order they were added.
		this.listenerClasses.add(cls);
	}
	
	/**
	 * Sets the listener classes for this <code>TagLibrary</code>.
	 */
	public void setListenerClasses(Class[] classes) {
		// The classes are copied into the list, so later changes to the passed array do not show
		// here. The array must not be null, because its length is read.
		this.listenerClasses.clear();
		
		for (int n = 0; n < classes.length; ++n) {
			this.listenerClasses.add(classes[n]);
		}
	}
	
	/**
	 * Returns the listener classes for this <code>TagLibrary</code>.
	 */
	public Class[] getListenerClasses() {
		// A new array is built on each call, so changing it does not change the library.
		Class[] result = new Class[this.listenerClasses.size()];
		
		this.listenerClasses.toArray(result);
		
		return result;
	}
	
	private static Class tagValidatorClass;
	
	/**
	 * Returns the <code>TagValidator</code> that handles validation for 
	 * this <code>TagLibrary</code>.
	 */
	public TagValidator getValidator() {
        Class cls = tagValidatorClass;
        
        if (cls == null) {
            try {
                // Looked up once and cached. A race between threads only repeats the same lookup.
                cls = tagValidatorClass = Class.forName("com.obnefen.eas.api.metamodel.TagValidator");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
        }
        
		// One TagValidator child is returned, found the same way as getTags finds tags.
		return (TagValidator) selectModelElement(new TypePredicate(cls));
	}
	
	/**
	 * Listener classes are held in a plain list, not as child elements.
	 */
	public void accept(MetaModelVisitor visitor) {
		visitor.visit(this);
		
		visitChildren(visitor);
	}
		
	/**
	 * Returns the URI location of this TLD
	 */
	public String getLocation() {
		return location;
	}

	/** 
	 * Sets the URI location of this TLD
	 */
	public void setLocation(String location) {
		this.location = location;
	}

}
