package com.obnefen.eas.api.cmp;

/**
 * Model interface of DefaultForeignKeyRelationRep: a relation stored as a foreign key.
 */
public interface ForeignKeyRelationRep extends RelationRep {
	void setTableKey(TableKey tableKey);
	TableKey getTableKey();
}
