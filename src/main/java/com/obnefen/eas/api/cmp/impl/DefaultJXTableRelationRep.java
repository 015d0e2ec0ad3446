/*
 * Represents a relation held through a junction table. The relation is this namespace's owner,
 * cast to EjbRelation. The junction table is not kept in a field but found among the child
 * elements by its TableLayout type. The table keys are a plain array set from outside and returned
 * as given. accept visits this node first and then its children, so a visitor meets the junction
 * table after the relation.
 */
package com.obnefen.eas.api.cmp.impl;

import com.obnefen.eas.api.cmp.JXTableRelationRep;
import com.obnefen.eas.api.cmp.TableKey;
import com.obnefen.eas.api.cmp.TableLayout;
import com.obnefen.eas.api.metamodel.EjbRelation;
import com.obnefen.eas.api.metamodel.MetaModelVisitor;
import com.obnefen.eas.api.metamodel.TypePredicate;
import com.obnefen.eas.api.metamodel.impl.AbstractNamespace;

public class DefaultJXTableRelationRep
    extends AbstractNamespace
    implements JXTableRelationRep
{
    /*-------------------------------------------------------------------------*\
    ** Instance Variables
    \*-------------------------------------------------------------------------*/

    protected TableKey[] tableKeys;

    public EjbRelation getRelation()
    {
        return (EjbRelation)getOwner();
    }

    public TableLayout getJunctionTable()
    {
        // The junction table has to be added as a child of this namespace, or the type lookup has
        // nothing to find.
        return (TableLayout)
            selectModelElement(new TypePredicate(TableLayout.class));
    }

    public void setTableKeys(TableKey[] tableKeys)
    {
        this.tableKeys = tableKeys;
    }

    public TableKey[] getTableKeys()
    {
        return this.tableKeys;
    }

    public void accept(MetaModelVisitor visitor)
    {
        visitor.visit(this);
        visitChildren(visitor);
    }
}
