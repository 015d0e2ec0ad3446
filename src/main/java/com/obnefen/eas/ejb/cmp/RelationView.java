/*
 * Operations common to mono and multi views: the served role, linking a destination, dropping a
 * source's links.
 */
package com.obnefen.eas.ejb.cmp;

import com.obnefen.eas.api.cmp.KeyValue;
import com.obnefen.eas.api.metamodel.EjbRelationshipRole;

public interface RelationView 
{
	EjbRelationshipRole getEjbRelationshipRole();

	void connect(KeyValue source, KeyValue destination, boolean disconnect);
	void disconnect(KeyValue source);
}
