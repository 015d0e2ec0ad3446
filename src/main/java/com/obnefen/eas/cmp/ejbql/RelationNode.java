/*
 * One edge of a join tree: the relationship role followed from a ComponentNode, and the
 * ComponentNode reached through it. ComponentNode stores these edges keyed by that role.
 */
package com.obnefen.eas.cmp.ejbql;

import com.obnefen.eas.api.metamodel.EjbRelationshipRole;

class RelationNode {

    EjbRelationshipRole role;

    ComponentNode destination;

    RelationNode(EjbRelationshipRole role, ComponentNode destination) {
        this.role = role;
        this.destination = destination;
    }

    EjbRelationshipRole getRole() {
        return role;
    }

    ComponentNode getDestination() {
        return destination;
    }

}
