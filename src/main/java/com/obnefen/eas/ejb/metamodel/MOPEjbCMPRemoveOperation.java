package com.obnefen.eas.ejb.metamodel;

import com.obnefen.eas.api.cmp.KeyValue;
import com.obnefen.eas.ejb.api.EjbID;
import com.obnefen.eas.ejb.api.EjbInvocationBlock;
import com.obnefen.eas.ejb.cmp.CMPState;
import com.obnefen.eas.ejb.cmp.MonoRelationView;
import com.obnefen.eas.ejb.cmp.MultiRelationView;
import com.obnefen.eas.ejb.cmp.RelationView;
import com.obnefen.eas.ejb.mop.AbstractLocalStub;

import java.util.HashMap;
import java.util.Iterator;

import javax.ejb.EJBLocalObject;
import javax.ejb.NoSuchEntityException;
import javax.ejb.RemoveException;

/**
 * Removes a container-managed entity in this order: load its state, run the entity removal
 * callback, detach or collect related beans, delete its persistent state, then remove the
 * cascade-deleted beans.
 */
public class MOPEjbCMPRemoveOperation extends MOPEjbEntityRemoveOperation {

	private static final org.apache.log4j.Category log;

	static Class logClass;


	static {
		// Resolves the class by name once and caches it in logClass; a failed lookup fails class
		// initialization with NoClassDefFoundError.
		Class c = logClass;

		if ( c == null ) {
			try {
				c = Class.forName("com.obnefen.eas.ejb.metamodel.MOPEjbCMPRemoveOperation");
			} catch ( ClassNotFoundException e ) {
				throw new NoClassDefFoundError(e.getMessage());
			}

			logClass = c;
		}

		log = org.apache.log4j.Category.getInstance(c.getName());
	}


	MOPEjbCmpEntityComponent component;


	public MOPEjbCMPRemoveOperation(MOPEjbCmpEntityComponent component) {
		super();
		this.component = component;
	}


	public void invoke(EjbInvocationBlock ib) {
		try {
			/* Load the state of the instance being removed before calling
			 * the main removal callback.
			 */
			CMPState state = new CMPState(component, ib.getEjbID().getPrimaryKey());


			// State is loaded before the removal callback runs, and removeRelations reads the
			// primary key value from it.
			state.load(ib);

			super.invoke(ib);

			/* Remove all relations and get all local objects that must be
			 * removed due to cascade delete. Also, disconnect foreign key
			 * connections if necessary.
			 */
			EJBLocalObject[] objectsToDelete = removeRelations(state, component);

			// Remove the persistent state from the database
			state.remove(ib);

			// Remove all cascade-deleted beans
			for ( int i = 0 ; i < objectsToDelete.length ; i++ ) {
				// Related beans are removed only after this bean's own persistent state has been
				// deleted.
				objectsToDelete[i].remove();
			}
		} catch ( NoSuchEntityException ex ) {
			// NoSuchEntityException and RemoveException become system exceptions; any other
			// failure, including a bad cast in removeRelations, becomes a user exception.
			ib.setSystemException(ex);
		} catch ( RemoveException ex ) {
			ib.setSystemException(ex);
		} catch ( Exception ex ) {
			ib.setUserException(ex);
		}
	}


	/**
	 * Walks every relation of the component and returns the beans to cascade-delete. The map is
	 * keyed by EjbID, so a bean reached through several relations is listed once. The result is
	 * empty when nothing cascades.
	 */
	EJBLocalObject[] removeRelations(CMPState state, MOPEjbCmpEntityComponent component)
			throws RemoveException {

		HashMap/* <EjbID, EJBLocalObject> */ objectsToDelete = new HashMap();
		KeyValue source = state.getPrimaryKeyValue();
		RelationView[] relationViews = component.getRelationViews();


		for ( int i = 0 ; i < relationViews.length ; i++ ) {
			// The opposite role's flag decides whether the beans at the other end are deleted
			// together with this one.
			boolean cascadeDelete =
					relationViews[i].getEjbRelationshipRole().getOppositeRole().getCascadeDelete();

			if ( log.isDebugEnabled() ) {
				log.debug("Will remove " + source + " from relation " +
						relationViews[i].getEjbRelationshipRole().getOwner() + ", role " +
						relationViews[i].getEjbRelationshipRole() + ", cascade delete: " +
						cascadeDelete);
			}


			if ( relationViews[i] instanceof MonoRelationView ) {
				MonoRelationView view = (MonoRelationView)relationViews[i];

				// If cascade delete applies, add an entry to the list of objects to delete
				if ( cascadeDelete ) {
					EJBLocalObject destination = (EJBLocalObject)view.getDestination(source);

					// No related bean on this single-valued end, so there is nothing to delete or
					// disconnect for this relation.
					if ( destination == null ) {
						continue;
					}

					// The destination must be an AbstractLocalStub, or this cast throws
					// ClassCastException.
					EjbID ejbid = ((AbstractLocalStub)destination).ejbid;

					if ( log.isDebugEnabled() ) {
						log.debug("Adding to cascade delete list: " + ejbid);
					}

					objectsToDelete.put(ejbid, destination);
				}

				/* Disconnect the relation unless it is represented by a foreign key
				 * or cascade delete applies
				 */
				if ( "foreignKey".equals(relationViews[i].getEjbRelationshipRole().getRepresentation())
						|| cascadeDelete ) {

					if ( log.isDebugEnabled() ) {
						log.debug("NOT disconnecting relationship role " +
								relationViews[i].getEjbRelationshipRole() +
								" during object removal, since the object " +
								"holding the representation will disappear " + "anyway");
					}
				} else {
					view.disconnect(source);
				}
			} else { // assume some kind of MultiRelationView
				// Any view that is not a MonoRelationView is cast here; another kind throws
				// ClassCastException.
				MultiRelationView view = (MultiRelationView)relationViews[i];

				// If cascade delete applies, add an entry to the list of objects to delete
				if ( cascadeDelete ) {
					Iterator destItor = view.getCollectionView(source).iterator();

					if ( log.isDebugEnabled() ) {
						log.debug("Got set view iterator: " + destItor + ", hasNext: " +
								destItor.hasNext());
					}

					while ( destItor.hasNext() ) {
						EJBLocalObject destination = (EJBLocalObject)destItor.next();
						EjbID ejbid = ((AbstractLocalStub)destination).ejbid;

						if ( log.isDebugEnabled() ) {
							log.debug("Adding to cascade delete list: " + ejbid);
						}

						objectsToDelete.put(ejbid, destination);
					}
				}

				/* If the destination end holds the foreign key representation, do not
				 * disconnect the relationship.
				 */
				if ( "foreignKey".equals(view.getEjbRelationshipRole().getOppositeRole().getRepresentation()) ) {
					if ( log.isDebugEnabled() ) {
						log.debug("NOT disconnecting relationship role " +
								view.getEjbRelationshipRole() +
								" during object removal, since the object " +
								"holding the representation will disappear " + "anyway");
					}
				} else {
					view.disconnect(source);
				}
			}
		}


		// Order follows HashMap iteration, so the cascade removal order is unspecified.
		return (EJBLocalObject[])objectsToDelete.values().toArray(new EJBLocalObject[0]);
	}

}
