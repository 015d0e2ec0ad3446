/*
 * Shared state for role views: the container that does the work, the role, and values derived from
 * it at construction.
 */
package com.obnefen.eas.ejb.cmp;

import com.obnefen.eas.api.cmp.TableKey;
import com.obnefen.eas.api.metamodel.EjbCmpEntityComponent;
import com.obnefen.eas.api.metamodel.EjbRelationshipRole;

import org.apache.log4j.Category;

class RelationshipRoleRep
{
	private static final Category log =
		Category.getInstance(RelationshipRoleRep.class.getName());

	ContainerRelationRep rep;
	EjbRelationshipRole role;
	EjbCmpEntityComponent component;
	TableKey primaryKey;

	RelationshipRoleRep(ContainerRelationRep rep, EjbRelationshipRole role)
	{
		this.rep = rep;
		this.role = role;
		// Derived once, so the role needs a source component with a table layout when constructed.
		component = role.getRoleSource();
		primaryKey = component.getTableLayout().getPrimaryKey();
	}
}
