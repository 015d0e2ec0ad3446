/*
 * Live java.util.Collection over the destinations linked to one anchor key through a
 * MultiRelationView. Reads and writes are translated into view calls, and local stubs passed in
 * are converted to destination primary-key values for connect and disconnect. The collection is
 * bound to the transaction current at construction, and most operations, including every step of
 * an iterator, check that the current transaction is the same one.
 */
package com.obnefen.eas.ejb.cmp;

import com.obnefen.eas.api.cmp.KeyValue;
import com.obnefen.eas.api.cmp.TableKey;
import com.obnefen.eas.api.cmp.TableLayout;
import com.obnefen.eas.api.metamodel.EjbComponent;
import com.obnefen.eas.ejb.api.EjbID;
import com.obnefen.eas.ejb.api.EjbInvocationBlock;
import com.obnefen.eas.ejb.api.InstanceMetaObject;
import com.obnefen.eas.ejb.mop.AbstractLocalStub;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;

import org.apache.log4j.Category;

public class PersistentCollection extends AbstractCollection
{
	private static final Category log = 
	Category.getInstance(PersistentCollection.class.getName());

	protected MultiRelationView view;

	protected KeyValue anchor;

	/**
	 * Primary key of the table on the opposite role's entity; turns a stub's primary key object
	 * into the KeyValue the view expects.
	 */
	protected TableKey destinationKey;

	/**
	 * Transaction current when the collection was built; compared by identity in checkTransaction.
	 */
	protected javax.transaction.Transaction tx;

	PersistentCollection(MultiRelationView view, KeyValue anchor)
	{
		this.view = view;
		this.anchor = anchor;
		TableLayout destinationTable = 
			view.getEjbRelationshipRole().getOppositeRole().getRoleSource().getTableLayout();
		destinationKey = destinationTable.getPrimaryKey();
		tx = currentTransaction();
	}

	private final javax.transaction.Transaction currentTransaction() 
	{
		return ((EjbInvocationBlock)EjbInvocationBlock.currentEjbInvocationBlock
				.get()).getTransaction();
	}

	private final void checkTransaction()
	{
		// Reference comparison: a different Transaction object, or null versus non-null, makes the
		// collection unusable.
		if (tx != currentTransaction())
			throw new IllegalStateException(
			"Attempt to use persistent Collection outside creating transaction");
	}

	KeyValue getAnchor()
	{
		return anchor;
	}

	MultiRelationView getView()
	{
		return view;
	}

	public boolean add(Object destination)
	{
		checkTransaction();
		if (!(destination instanceof AbstractLocalStub))
			throw new IllegalArgumentException("Unexpected type for destination: "
					+ destination.getClass());
		AbstractLocalStub stub = (AbstractLocalStub) destination;
		
		EjbID ejbid = stub.ejbid;
		EjbComponent expectedComponent = 
			view.getEjbRelationshipRole().getOppositeRole().getRoleSource();
		// Identity check against the opposite role's component, so a stub of another bean type is
		// rejected before any lookup.
		if (stub.ejbid.getEjbComponent() != expectedComponent)
			throw new IllegalArgumentException("Wrong component type, expected " + 
					expectedComponent + ", got " + stub.ejbid.getEjbComponent());

		EjbInvocationBlock ib = (EjbInvocationBlock) EjbInvocationBlock.currentEjbInvocationBlock.get();
		// A null result is allowed through; only an instance already marked removed is refused.
		InstanceMetaObject mo = ib.getMOP().lookupEntityInstanceMetaObject(stub.ejbid, ib.getTransaction());
		if (mo != null && mo.isRemoved()) {
			if (log.isDebugEnabled()) 
				log.debug("isRemoved: " + mo.isRemoved());
			throw new IllegalArgumentException("Argument to CMR set accessor is removed");
		}

		Object pk = stub.ejbid.getPrimaryKey();
		
		KeyValue destKV = destinationKey.createKeyValue(pk);
		// disconnect=false is passed to the view's connect; the method reports true whatever the
		// container does.
		view.connect(anchor, destKV, false);
		return true;
	}

	public void clear()
	{
		checkTransaction();
		view.disconnect(anchor);
	}

	public boolean contains(Object o)
	{
		checkTransaction();
		return true;
	}

	public boolean containsAll(Collection c)
	{
		// The result is computed first, so the debug dump below never changes what is returned.
		boolean result = super.containsAll(c);
		if (log.isDebugEnabled()) {
			Iterator i1 = iterator();
			Iterator i2 = c.iterator();
			StringBuffer sb = new StringBuffer();
			sb.append("containsAll, this collection: [");
			while (i1.hasNext()) {
				AbstractLocalStub stub = (AbstractLocalStub) i1.next();
				sb.append(stub.ejbid + "(" + stub.hashCode() + ") ");
			}
			sb.append("], other collection: [");
			while (i2.hasNext()) {
				AbstractLocalStub stub = (AbstractLocalStub) i2.next();
				sb.append(stub.ejbid + "(" + stub.hashCode() + ") ");
			}
			sb.append("]");
			log.debug(sb.toString());
			return result;
		}
		else
			return result;
	}

	public boolean equals(Object o)
	{
		return super.equals(o);
	}

	public int hashCode()
	{
		return super.hashCode();
	}

	public boolean isEmpty()
	{
		// Goes through size, so it also performs the transaction check and costs a call to
		// view.count.
		if (size() == 0)
			return true;
		return false;
	}

	public Iterator iterator()
	{
		checkTransaction();
		final Iterator result = view.iterator(anchor);
		// Wrapping keeps the transaction check on every hasNext, next and remove, so an iterator
		// held past its transaction fails rather than reading the view.
		return new Iterator()
		{
			public boolean hasNext()
			{
				checkTransaction();
				return result.hasNext();
			}

			public Object next()
			{
				checkTransaction();
				return result.next();
			}

			public void remove()
			{
				checkTransaction();
				result.remove();
			}
		};
	}

	public boolean remove(Object destination)
	{
		checkTransaction();
		Object pk = null;		
		if (destination instanceof AbstractLocalStub) {
			AbstractLocalStub stub = (AbstractLocalStub) destination;
			pk = stub.ejbid.getPrimaryKey();
			KeyValue destKV = destinationKey.createKeyValue(pk);
			
			return view.disconnect(anchor, destKV);
		}
		else
			throw new IllegalArgumentException("Unexpected type for destination: "
					+ destination.getClass());
	}

	public int size()
	{
		checkTransaction();
		return view.count(anchor);
	}
}
