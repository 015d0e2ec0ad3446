/*
 * Holds one side of a CMP relation: cascade delete, multiplicity, the CMR field name and type, the
 * source entity bean and a representation string, all stored as given without checks.
 * getOppositeRole finds the other side among the sibling children of the owning relation.
 */
package com.obnefen.eas.api.metamodel.impl;

import com.obnefen.eas.api.metamodel.EjbCmpEntityComponent;
import com.obnefen.eas.api.metamodel.EjbRelation;
import com.obnefen.eas.api.metamodel.EjbRelationshipRole;
import com.obnefen.eas.api.metamodel.MetaModelVisitor;
import com.obnefen.eas.api.metamodel.ModelElement;

public class DefaultEjbRelationshipRole
    extends AbstractModelElement
    implements EjbRelationshipRole
{
    protected boolean               cascadeDelete;
    protected String                multiplicity;
    protected String                fieldName;
    protected Class                 fieldType;
    protected EjbCmpEntityComponent roleSource;
    protected String                representation;
    protected boolean               isRemoteRef;

    public void        setCascadeDelete (boolean cascadeDelete) { this.cascadeDelete = cascadeDelete; }
    public boolean     getCascadeDelete () { return cascadeDelete; }

    public void        setMultiplicity (String multiplicity)    { this.multiplicity = multiplicity; }
    public String      getMultiplicity () { return multiplicity; }

    public void        setFieldName (String fieldName) { this.fieldName = fieldName; }
    public String      getFieldName () { return fieldName; }

    public void        setFieldType (Class fieldType) { this.fieldType = fieldType; }
    public Class       getFieldType () { return fieldType; }

    public void        setRoleSource (EjbCmpEntityComponent roleSource) { this.roleSource = roleSource; }
    public EjbCmpEntityComponent getRoleSource () { return roleSource; }

    public EjbRelationshipRole getOppositeRole() {
        // The owner must be an EjbRelation; a detached role, or one under another kind of owner,
        // fails on the null owner or on this cast.
        EjbRelation rel = (EjbRelation)getOwner();
        ModelElement[] elements = rel.getModelElements();
        for (int i = 0; i < elements.length; i++) {
            // Compares by identity, so the first other role among the relation's children is
            // returned, and a relation holding only this role yields null. In a self-referencing
            // relation, two distinct role objects still find each other.
            if ((elements[i] instanceof EjbRelationshipRole) && (elements[i]!=this)) return (EjbRelationshipRole)elements[i];
        }
        return null;
    }

    // -------------------------------------------------------------------------

    public void setRepresentation(String representation){
        this.representation=representation;
    }

    public String getRepresentation(){
        return representation;
    }
    
    // -------------------------------------------------------------------------
    
    public void accept(MetaModelVisitor v) {
        // Roles are leaves when visiting: only the role itself is passed to the visitor.
        v.visit(this);
    }
}
