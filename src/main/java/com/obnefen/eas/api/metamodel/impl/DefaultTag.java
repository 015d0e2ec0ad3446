package com.obnefen.eas.api.metamodel.impl;

import com.obnefen.eas.api.metamodel.MetaModelVisitor;
import com.obnefen.eas.api.metamodel.Tag;
import com.obnefen.eas.api.metamodel.TagAttribute;
import com.obnefen.eas.api.metamodel.TagVariable;
import com.obnefen.eas.api.metamodel.TypePredicate;

/**
 * Default implementation of the <code>Tag</code> interface.
 * 
 * @see Tag
 */
public class DefaultTag
		extends AbstractNamespace
		implements Tag
{
	/**
	 * The class implementing this tag.
	 */
	protected java.lang.Class tagClass;
	
	/**
	 * The class implementing this tags TEI.
	 */
	protected java.lang.Class teiClass;

	/**
	 * The expected type of body content.
	 */
	protected String bodyContent;
	
	/**
	 * Whether dynamic attributes are enabled.
	 */
	protected boolean dynamicAttributesEnabled = false;

	/**
	 * Whether this <code>Tag</code> is a Tag File instead
	 * of "regular" Tag.
	 */
	protected boolean isTagFile = false;

	/**
	 * The Tag File path to the full JSP corresponding to the custom tag 
	 */
	protected String tagFilePath;

	/**
	 * Sets the class implementing this tag.
	 */
	public void setTagClass(Class cls) {
		this.tagClass = cls;
	}
	
	/**
	 * Returns the class implementing this tag.
	 */
	public Class getTagClass() {
		return this.tagClass;
	}

	/**
	 * Sets the class implementing this tags TEI.
	 */
	public void setTEIClass(Class cls) {
		this.teiClass = cls;
	}

	/**
	 * Returns the class implementing this tags TEI.
	 */
	public Class getTEIClass() {
		return this.teiClass;
	}
	
	/**
	 * Sets the body content type of this <code>Tag</code>.
	 */
	public void setBodyContent(String content) {
		this.bodyContent = content;
	}
	
	/**
	 * Returns the body content type of this <code>Tag</code>.
	 */
	public String getBodyContent() {
		return this.bodyContent;
	}
	
	/**
	 * Filled in on first use by getTagAttributes and shared by all tags.
	 */
	static Class tagAttributeClass;
	
	/**
	 * Returns the <code>TagAttribute</code>s for this <code>Tag</code>.
	 */
	public TagAttribute[] getTagAttributes() {
        Class cls = tagAttributeClass;
        
        if (cls == null) {
            try {
                // Looked up once and cached. A race between threads only repeats the same lookup.
                cls = tagAttributeClass = Class.forName("com.obnefen.eas.api.metamodel.TagAttribute");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
        }
        
		// Returns only the children of type TagAttribute. The array is empty when the tag has
		// none.
		return (TagAttribute[]) selectModelElements(new TypePredicate(cls), new TagAttribute[0]);
	}

	/**
	 * Filled in on first use by getTagVariables and shared by all tags.
	 */
	static Class tagVariableClass;

	/**
	 * Returns the <code>TagVariable</code>s for this <code>Tag</code>.
	 */
	public TagVariable[] getTagVariables() {
        Class cls = tagVariableClass;
        
        if (cls == null) {
            try {
                cls = tagVariableClass = Class.forName("com.obnefen.eas.api.metamodel.TagVariable");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
        }
        
		// Returns only the children of type TagVariable. The array is empty when the tag has none.
		return (TagVariable[]) selectModelElements(new TypePredicate(cls), new TagVariable[0]);
	}


	/**
	 * Sets whether dynamic attributes are enabled.
	 */
	public void setDynamicAttributesEnabled(boolean flag) {
		this.dynamicAttributesEnabled = flag;
	}
	
	/**
	 * Returns whether dynamic attributes are enabled.
	 */
	public boolean isDynamicAttributesEnabled()
	{
		return this.dynamicAttributesEnabled;
	}

	/**
	 * The visitor sees the tag first, then its children, such as attributes and variables.
	 */
	public void accept(MetaModelVisitor visitor) {
		visitor.visit(this);
		
		visitChildren(visitor);
	}

	/**
	 * states that it is a jsp tag file
	 */
	public void setTagFile( boolean isTagFile ) {
			// This flag and tagFilePath are set separately. Setting a path does not mark the tag
			// as a tag file.
			this.isTagFile = isTagFile;
	}
	
	/**
	 * Returns true if it is a jsp tag file, false otherwise
	 */
	public boolean isTagFile() {
			return isTagFile;
	}
	
	/**
	 * sets the tag file path to the full jsp corresponding to the custom TAG.
	 */
	public void setTagFilePath( String tagFilePath ) {
	    this.tagFilePath = tagFilePath;	
	}
	
	/**
	 * Returns the current Tag File path
	 */
	public String getTagFilePath() {
	    return tagFilePath;
	}
}
