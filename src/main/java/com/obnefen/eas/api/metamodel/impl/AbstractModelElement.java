/*
 * Base model element holding a name, a description, an owner namespace, and error and warning
 * flags. Its qualified name is built from the owner chain and cached.
 */
package com.obnefen.eas.api.metamodel.impl;

import com.obnefen.eas.api.metamodel.MetaModelVisitor;
import com.obnefen.eas.api.metamodel.ModelElement;
import com.obnefen.eas.api.metamodel.Namespace;

public abstract class AbstractModelElement implements ModelElement {
	
	protected String name;
	protected String description;
	protected Namespace owner;
	protected String qualifiedName;
	protected boolean error;
	protected boolean warning;
	
	public void setName(String name) {
		this.name = name == null ? null : name.intern();
	}

	public String getName() {
		return name;
	}

	/**
	 * Cached on first call, so a later rename or owner change is not reflected. An unnamed element
	 * shows as "?", e.g. owner "app" and no name give "app/?".
	 */
	public String getQualifiedName() {
		if (qualifiedName == null) {
			String nm = name == null ? "?" : name;
			if (owner == null) {
				qualifiedName = nm;
			} else {
				qualifiedName = owner.getQualifiedName() + "/" + nm;
			}
		}
		return qualifiedName;
	}

	public void setDescription(String desc) {
		description = desc;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * The language is ignored; one description serves every language.
	 */
	public void setDescription(String lang, String desc) {
		description = desc;
	}

	public String getDescription(String lang) {
		return description;
	}
	
	public void setOwner(Namespace owner) {
		this.owner = owner;
	}
	
	public Namespace getOwner() {
		return owner;
	}
	
	public void unsetOwner() {
		owner = null;
	}
	
	public String toString() {
		return name == null ? "(unnamed component of type " + getClass().getName() + ")" : name;
	}

	/**
	 * Appends the short class name, e.g. "orders : EntityBean", or gives only the class name when
	 * unnamed.
	 */
	public String asString() {
		if (name == null) {
			return asStringValue();
		} else {
			return name + " : " + asStringValue();
		}
	}

	protected String asStringValue() {
		String className = getClass().getName();
		return className.substring(className.lastIndexOf(".") + 1);
	}
	
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	
	public abstract void accept(MetaModelVisitor visitor);

	public void setError(boolean err) {
		error = err;
	}
	
	public boolean hasError() {
		return error;
	}

	public void setWarning(boolean war) {
		warning = war;
	}
	
	public boolean hasWarning() {
		return warning;
	}
}
