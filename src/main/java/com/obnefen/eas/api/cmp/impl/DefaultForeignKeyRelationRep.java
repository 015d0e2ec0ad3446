/*
 * Ties a relation to one table key. The relation is not stored here but read back as this
 * element's owner, cast to EjbRelation, so the element must sit under an EjbRelation before
 * getRelation is called. The key is a plain property, and accept passes the visitor this element
 * alone.
 */
package com.obnefen.eas.api.cmp.impl;

import com.obnefen.eas.api.cmp.ForeignKeyRelationRep;
import com.obnefen.eas.api.cmp.TableKey;
import com.obnefen.eas.api.metamodel.EjbRelation;
import com.obnefen.eas.api.metamodel.MetaModelVisitor;
import com.obnefen.eas.api.metamodel.impl.AbstractModelElement;

public class DefaultForeignKeyRelationRep
    extends AbstractModelElement
    implements ForeignKeyRelationRep
{
    /*-------------------------------------------------------------------------*\
    ** Instance Variables
    \*-------------------------------------------------------------------------*/

    protected TableKey tableKey;

    public EjbRelation getRelation()
    {
        return (EjbRelation)getOwner();
    }

    public void setTableKey(TableKey tableKey)
    {
        this.tableKey = tableKey;
    }

    public TableKey getTableKey()
    {
        return this.tableKey;
    }


    public void accept(MetaModelVisitor visitor)
    {
        visitor.visit(this);
    }
}
