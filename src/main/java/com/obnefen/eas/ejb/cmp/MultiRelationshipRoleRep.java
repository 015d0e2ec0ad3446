/*
 * Many-valued role representation; each MultiRelationView call is forwarded to the shared
 * ContainerRelationRep with this object identifying the role.
 */
package com.obnefen.eas.ejb.cmp;

import com.obnefen.eas.api.cmp.KeyValue;
import com.obnefen.eas.api.metamodel.EjbRelationshipRole;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Category;

class MultiRelationshipRoleRep extends RelationshipRoleRep
	implements MultiRelationView 
{
	private static final Category log =
		Category.getInstance(MultiRelationshipRoleRep.class.getName());

	MultiRelationshipRoleRep(ContainerRelationRep rep,
		EjbRelationshipRole role) {
		super(rep, role);
	}

	public Collection getCollectionView(KeyValue source) {
		return rep.getCollectionView(this, source);
	}

	public Set getSetView(KeyValue source) {
		return rep.getSetView(this, source);
	}

	/**
	 * The old source is the collection's anchor. If coll is not a PersistentCollection, the cast
	 * fails, the error is logged, and an IllegalArgumentException is thrown.
	 */
	public void reassign(Collection coll, KeyValue newSource) {
		KeyValue oldSource = null;
		try {
			PersistentCollection pcoll = (PersistentCollection) coll;
			oldSource = pcoll.getAnchor();
		}
		catch (ClassCastException ex) {
			log.error("Wrong kind of Collection", ex);
			IllegalArgumentException iae =
				new IllegalArgumentException("Wrong kind of Collection");
			// initCause keeps the ClassCastException as the cause, since this
			// IllegalArgumentException constructor takes only a message.
			iae.initCause(ex);
			throw iae;
		}
		// Reached only when the cast succeeded; the container moves the links from the
		// collection's anchor to newSource.
		rep.reassign(this, oldSource, newSource);
	}

	public void connect(KeyValue source, KeyValue destination,
			boolean disconnect) {
		rep.connect(this, source, destination, disconnect);
	}

	/**
	 * Removes one source-destination link and returns the container's result, which
	 * PersistentCollection.remove passes back as its own return value.
	 */
	public boolean disconnect(KeyValue source, KeyValue destination) {
		return rep.disconnect(this, source, destination);
	}

	/**
	 * Drops all links from source; used by PersistentCollection.clear.
	 */
	public void disconnect(KeyValue source) {
		rep.disconnect(this, source);
	}

	public Iterator iterator(KeyValue source) {
		return rep.iterator(this, source);
	}

	public int count(KeyValue source) {
		return rep.count(this, source);
	}

	public EjbRelationshipRole getEjbRelationshipRole() {
		return role;
	}
}
