/*
 * Operations for a role where one source holds many destinations: collection and set views,
 * per-pair disconnect, iteration, counting and moving a collection to another source.
 */
package com.obnefen.eas.ejb.cmp;

import com.obnefen.eas.api.cmp.KeyValue;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

public interface MultiRelationView extends RelationView
{
	Collection getCollectionView(KeyValue source);

	Set getSetView(KeyValue source);

	void reassign(Collection coll, KeyValue newSource);
	
	boolean disconnect(KeyValue source, KeyValue destination);

	Iterator iterator(KeyValue source);

	int count(KeyValue source);
}
