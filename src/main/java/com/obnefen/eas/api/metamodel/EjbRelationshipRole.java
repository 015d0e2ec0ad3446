/*
 * One side of a relation: multiplicity One or Many, the field name and type, cascade delete, the
 * entity it starts from, the role opposite it (getter only), and a representation string.
 */
package com.obnefen.eas.api.metamodel;

/**
 * Model interface of DefaultEjbRelationshipRole.
 */
public interface EjbRelationshipRole extends ModelElement {
	String MULTIPLICITY_ONE = "One";
	String MULTIPLICITY_MANY = "Many";

	void setCascadeDelete(boolean cascadeDelete);
	boolean getCascadeDelete();
	void setMultiplicity(String multiplicity);
	String getMultiplicity();
	void setFieldName(String fieldName);
	String getFieldName();
	void setFieldType(Class fieldType);
	Class getFieldType();
	void setRoleSource(EjbCmpEntityComponent roleSource);
	EjbCmpEntityComponent getRoleSource();
	EjbRelationshipRole getOppositeRole();
	void setRepresentation(String representation);
	String getRepresentation();
}
