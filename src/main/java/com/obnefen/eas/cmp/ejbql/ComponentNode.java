/*
 * Represents one entity component type in a join tree under an alias. Its outgoing relationships
 * are kept as RelationNode edges keyed by relationship role, so the tree can be followed from one
 * component to the components it joins.
 */
package com.obnefen.eas.cmp.ejbql;

import com.obnefen.eas.api.metamodel.EjbCmpEntityComponent;
import com.obnefen.eas.api.metamodel.EjbRelationshipRole;

import java.util.HashMap;

class ComponentNode {

    EjbCmpEntityComponent component;

    String alias;

    HashMap relations = new HashMap();

    ComponentNode(EjbCmpEntityComponent component, String alias) {
        this.component = component;
        this.alias = alias;
    }

    EjbCmpEntityComponent getComponent() {
        return component;
    }

    String getAlias() {
        return alias;
    }

    void addRelationNode(RelationNode relNode) {
        // A second node for the same role replaces the first.
        relations.put(relNode.role, relNode);
    }

    RelationNode getRelationNode(EjbRelationshipRole role) {
        return (RelationNode) relations.get(role);
    }

    RelationNode[] getRelationNodes() {
        return (RelationNode[]) relations.values().toArray(new RelationNode[0]);
    }

}
