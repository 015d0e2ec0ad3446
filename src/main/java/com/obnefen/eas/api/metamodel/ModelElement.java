/*
 * Base contract of the model nodes in this package: a name and qualified name, descriptions with
 * and without a language, an owning Namespace, visitor dispatch through accept, and error and
 * warning flags.
 */
package com.obnefen.eas.api.metamodel;

/**
 * Model interface of AbstractModelElement.
 */
public interface ModelElement {
	void setName(String name);
	String getName();
	String getQualifiedName();
	void setDescription(String desc);
	String getDescription();
	void setDescription(String lang, String desc);
	String getDescription(String lang);
	void setOwner(Namespace owner);
	Namespace getOwner();
	void unsetOwner();
	String asString();
	void accept(MetaModelVisitor visitor);
	void setError(boolean err);
	boolean hasError();
	void setWarning(boolean war);
	boolean hasWarning();
}
