package com.obnefen.eas.api.cmp;

import com.obnefen.eas.api.metamodel.EjbRelation;
import com.obnefen.eas.api.metamodel.ModelElement;

/**
 * How an EjbRelation is stored; a child element of the relation.
 */
public interface RelationRep extends ModelElement {
	EjbRelation getRelation();
}
