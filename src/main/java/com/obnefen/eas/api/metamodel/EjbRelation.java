/*
 * A relation between entities: its relationship roles and its RelationRep.
 */
package com.obnefen.eas.api.metamodel;

import com.obnefen.eas.api.cmp.RelationRep;

/**
 * Model interface of DefaultEjbRelation.
 */
public interface EjbRelation extends Namespace {
	EjbRelationshipRole[] getEjbRelationshipRoles();
	RelationRep getRepresentation();
}
