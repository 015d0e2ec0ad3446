package com.obnefen.eas.api.cmp;

import com.obnefen.eas.api.metamodel.Namespace;

/**
 * Model interface of DefaultJXTableRelationRep: a relation held in a junction table.
 */
public interface JXTableRelationRep extends RelationRep, Namespace {
	TableLayout getJunctionTable();
	void setTableKeys(TableKey[] tableKeys);
	TableKey[] getTableKeys();
}
