/*
 * Models a CMP relation as a namespace whose children may only be relationship roles or a relation
 * representation. getEjbRelationshipRoles and getRepresentation select those children by type.
 * Each interface class is loaded once and kept in a static field.
 */
package com.obnefen.eas.api.metamodel.impl;

import com.obnefen.eas.api.cmp.RelationRep;
import com.obnefen.eas.api.metamodel.EjbRelation;
import com.obnefen.eas.api.metamodel.EjbRelationshipRole;
import com.obnefen.eas.api.metamodel.MetaModelVisitor;
import com.obnefen.eas.api.metamodel.ModelElement;
import com.obnefen.eas.api.metamodel.TypePredicate;

public class DefaultEjbRelation extends AbstractNamespace implements EjbRelation {
    /**
     * Checks that the modelElement added is of a valid type and throws an illegalArgumentException if it is not.
     */
    protected void checkElement(ModelElement me) {
        // A null element fails the type test too, so it gets its own message before its class name
        // would be read.
        if (!(me instanceof EjbRelationshipRole || me instanceof RelationRep)) {
            if (me==null) {
                throw new IllegalArgumentException(getClass().getName()+" null element inserted");
            } else {
                throw new IllegalArgumentException(getClass().getName()+" can't contain modelelements of type: "+me.getClass().getName());
            }
        }
    }
    
    // -------------------------------------------------------------------------

    static Class ejbRelationshipRoleClass;
    
    public EjbRelationshipRole[] getEjbRelationshipRoles() {
        // The array always has length two, whatever the number of roles. The method returns this
        // array and not the value selectModelElements returns, so it depends on that call filling
        // the array passed in.
        EjbRelationshipRole[] result = new EjbRelationshipRole[2]; // two roles pr relation
        Class c = ejbRelationshipRoleClass;
        if (c == null) {
            try {
                c = Class.forName("com.obnefen.eas.api.metamodel.EjbRelationshipRole");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            ejbRelationshipRoleClass = c;
        }
        selectModelElements(new TypePredicate(c),result);
        return result;
    }
    
    // -------------------------------------------------------------------------

    static Class relationRepClass;
    
    public RelationRep getRepresentation() {
        // Same load-once class lookup as the roles, with its own static cache.
        Class c = relationRepClass;
        if (c == null) {
            try {
                c = Class.forName("com.obnefen.eas.api.cmp.RelationRep");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            relationRepClass = c;
        }
        return (RelationRep)selectModelElement(new TypePredicate(c));
    }
    
    // -------------------------------------------------------------------------
    
    public void accept(MetaModelVisitor v) {
        // Visits the relation before its roles and representation.
        v.visit(this);
        visitChildren(v);
    }
}
