/*
 * Contract for a relationship store with two sides addressed by the LEFT and RIGHT constants;
 * views per component, collection and set views, link changes and lookups all take a side plus a
 * source key.
 */
package com.obnefen.eas.ejb.cmp;

import com.obnefen.eas.api.cmp.KeyValue;
import com.obnefen.eas.api.cmp.TableView;
import com.obnefen.eas.api.metamodel.EjbCmpEntityComponent;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

public interface RelationRep 
{
	/**
	 * Values 0 and 1 are the only sides defined; each side argument below is one of them.
	 */
	public static final int LEFT = 0;
	public static final int RIGHT = 1;

	void init();

	MultiRelationView getMultiView(EjbCmpEntityComponent component);

	MonoRelationView getMonoView(EjbCmpEntityComponent component);

	Collection getCollectionView(int side, KeyValue source);

	Set getSetView(int side, KeyValue source);

	TableView getTableView(int side);

	void reassign(int side, KeyValue oldSource, KeyValue newSource);

	void connect(int side, KeyValue source, KeyValue destination);

	void disconnect(int side, KeyValue source, KeyValue destination);

	void disconnect(int side, KeyValue source);

	void disconnectAll(int side, KeyValue source);

	Object getDestination(int side, KeyValue source);

	Iterator iterator(int side, KeyValue source);
}
