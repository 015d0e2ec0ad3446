/*
 * Single-valued role representation that forwards every connect, disconnect and lookup to the
 * shared ContainerRelationRep, passing itself so the container knows which role the call concerns.
 */
package com.obnefen.eas.ejb.cmp;

import com.obnefen.eas.api.cmp.KeyValue;
import com.obnefen.eas.api.metamodel.EjbRelationshipRole;

import org.apache.log4j.Category;

class MonoRelationshipRoleRep
extends RelationshipRoleRep
implements MonoRelationView
{
	private static final Category log = Category.getInstance(MonoRelationshipRoleRep.class.getName());

	MonoRelationshipRoleRep(ContainerRelationRep rep, EjbRelationshipRole role)
	{
		super(rep, role);
	}

	public void connect(KeyValue source, KeyValue destination, boolean disconnect) 
	{
		// The disconnect flag is passed through unchanged; its handling lives in the container.
		rep.connect(this, source, destination, disconnect);
	}

	public void disconnect(KeyValue source) 
	{
		rep.disconnect(this, source);
	}

	public Object getDestination(KeyValue source) 
	{
		return rep.getDestination(this, source);
	}

	public EjbRelationshipRole getEjbRelationshipRole() 
	{
		return role;
	}
}
