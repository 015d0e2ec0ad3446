/*
 * View of a relationship role where each source maps to one destination.
 */
package com.obnefen.eas.ejb.cmp;

import com.obnefen.eas.api.cmp.KeyValue;

public interface MonoRelationView extends RelationView
{
	Object getDestination(KeyValue source);
}
