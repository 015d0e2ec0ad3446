/*
 * Refers to many model elements at once: referees can be added, removed, set or unset, listed, and
 * selected by a Predicate, with the same set of operations that Namespace offers for its elements.
 */
package com.obnefen.eas.api.metamodel;

/**
 * Model interface of DefaultPolyReference.
 */
public interface PolyReference {
	void addReferee(ModelElement node);
	void removeReferee(ModelElement node);
	void setReferees(ModelElement[] referees);
	ModelElement[] getReferees();
	ModelElement[] getReferees(ModelElement[] resultHolder);
	void unsetReferees();
	ModelElement[] selectReferees(Predicate p);
	ModelElement[] selectReferees(Predicate p, ModelElement[] resultHolder);
	ModelElement selectReferee(Predicate p);
}
