package com.obnefen.eas.ejb.cmp;

import com.obnefen.eas.api.metamodel.EjbComponent;
import com.obnefen.eas.api.metamodel.EjbEntityComponent;
import com.obnefen.eas.ejb.api.CMPCache;
import com.obnefen.eas.ejb.metamodel.MOPEjbCmpEntityComponent;

import java.util.ArrayList;
import java.util.HashMap;

import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.Transaction;

import org.apache.log4j.Category;

/**
 * Per-transaction CMP state cache. Tx-local entries live in one HashMap per component, and global
 * cache writes are held back until the transaction commits.
 */
public class CMPCacheImpl implements CMPCache
{
	private static final Category log = Category.getInstance(CMPCacheImpl.class);
	
	// The state for each component is in an individual hashtable.
	HashMap component2cache = new HashMap();
	Transaction transaction;

	/**
	 * GlobalCacheInsert entries in call order. They are replayed only on commit and simply dropped
	 * on rollback.
	 */
	private ArrayList afterCommit = new ArrayList();
	
	
	static class GlobalCacheInsert
	{
		MOPEjbCmpEntityComponent component;
		Object primaryKey;
		Object[] state;
		
		public GlobalCacheInsert(MOPEjbCmpEntityComponent component, Object primaryKeyObject, Object[] state)
		{
			this.component = component;
			this.primaryKey = primaryKeyObject;
			this.state = state;
		}

		
		public void execute()
		{
			this.component.getGlobalDataCache().put(this.primaryKey, this.state);
		}
	}

	
	public CMPCacheImpl(Transaction tx)
	{
		transaction = tx;
		
		try
		{
			// If registration fails, the error is only logged. Tx-local caching still works, but
			// deferred global inserts then never run.
			tx.registerSynchronization(new Synchronization()
			{
				public void beforeCompletion() {} // Irrelevant.
				public void afterCompletion(int state)
				{
					// If the tx committed, insert stuff into the global level cache.
					if (state == Status.STATUS_COMMITTED)
					{
						// Replayed in insert order, so a later insert for the same key overwrites
						// an earlier one in the global cache.
						for (int i = 0; i < afterCommit.size(); i++)
						{
							GlobalCacheInsert ins = (GlobalCacheInsert)afterCommit.get(i);
							ins.execute();
						}
					}
				}
			});
		}
		catch (Exception e)
		{
			log.error("unable to register synchronizer for CMPCache", e);
		}
	}

	
	public void insert(EjbEntityComponent component, Object primaryKeyObject, Object[] state)
	{
		if (log.isDebugEnabled()) log.debug("Inserting into CMP cache for component \"" + component + "\", tx: " + transaction + ", id: " + System.identityHashCode(this) + ", pk: " + primaryKeyObject);
		
		MOPEjbCmpEntityComponent mopComponent = (MOPEjbCmpEntityComponent)component;
		
		if (mopComponent.getUseTransactionLocalDataCache())
		{
			// Insert the state into the component cache for the tx.
			HashMap cache = getComponentCache(component, true);
			cache.put(primaryKeyObject, state);
		}

		if (mopComponent.getUseGlobalDataCache())
		{
			// Remember the put so that it can be done after the tx has committed.
			this.afterCommit.add(new GlobalCacheInsert(mopComponent, primaryKeyObject, state.clone()));
		}
	}
	
	
	public Object[] lookup(EjbEntityComponent component, Object primaryKeyObject)
	{
		MOPEjbCmpEntityComponent mopComponent = (MOPEjbCmpEntityComponent)component;

		HashMap txLocalCache = null;
				
		if (mopComponent.getUseTransactionLocalDataCache())
		{
			// Try the tx cache.
			txLocalCache = getComponentCache(component, false);
			Object[] state = null;
			
			if (txLocalCache != null)
			{
				state = (Object[])txLocalCache.get(primaryKeyObject);
			}
			
			if (log.isDebugEnabled()) log.debug((state == null ? "Unsuccessful" : "Successful") + " lookup in Local CMP cache for component \"" + component + "\", tx: " + transaction + ", id: " + System.identityHashCode(this) + ", pk: " + primaryKeyObject);
			
			// If it was in the tx cache, just return it.
			if (state != null)
			{	
				return state;
			}
		}

		if (mopComponent.getUseGlobalDataCache())
		{		
			Object[] state = (Object[])mopComponent.getGlobalDataCache().lookup(primaryKeyObject);
			
			// Clone the object so that it can't be modified by anything later on.
			if (state != null) state = state.clone();
			
			if (log.isDebugEnabled()) log.debug((state == null ? "Unsuccessful" : "Successful") + " lookup in Global CMP cache for component \"" + component + "\", tx: " + transaction + ", id: " + System.identityHashCode(this) + ", pk: " + primaryKeyObject);
			
			if (state != null)
			{
				// A global hit is copied into the tx-local cache (created on demand) when that
				// cache is enabled. Later lookups in this tx then return the same array.
				if (txLocalCache == null && mopComponent.getUseTransactionLocalDataCache()) txLocalCache = getComponentCache(component, true);
				if (txLocalCache != null) txLocalCache.put(primaryKeyObject, state);
			}
			
			return state;
		}		
		
		// We didn't get any result.
		return null;
	}
	
	
	public void clear(EjbEntityComponent component, Object primaryKeyObject)
	{
		// With create false no map is made, so clearing a key that was never cached does nothing
		// locally.
		HashMap cache = getComponentCache(component, false);
		
		if (log.isDebugEnabled()) log.debug("clear CMP cache for component \"" + component + "\", tx: " + transaction + ", id: " + System.identityHashCode(this) + ", pk: " + primaryKeyObject);
		
		if (cache != null) cache.remove(primaryKeyObject);
		
		MOPEjbCmpEntityComponent mopComponent = (MOPEjbCmpEntityComponent)component;
		
		// Eviction is immediate, not deferred. Pending afterCommit inserts for the same key are
		// dropped.
		if (mopComponent.getUseGlobalDataCache())
		{
			mopComponent.getGlobalDataCache().evict(primaryKeyObject);
			for (int i = afterCommit.size() - 1; i >= 0; i--)
			{
				GlobalCacheInsert ins = (GlobalCacheInsert)afterCommit.get(i);
				if (ins.component == mopComponent && ins.primaryKey.equals(primaryKeyObject)) afterCommit.remove(i);
			}
		}
	}

	
	// The key thing about this method is that if create is set it creates an empty
	// cache root for the given component. Otherwise it can return null.
	private HashMap getComponentCache(EjbComponent component, boolean create)
	{
		HashMap cache = (HashMap)component2cache.get(component);
		
		if (cache == null && create)
		{
			cache = new HashMap();
			component2cache.put(component, cache);
		}
		
		return cache;
	}
	
	
	public String toString()
	{
		return "CMP Cache [tx: " + transaction + ", id: " + System.identityHashCode(this) + "]";
	}

}
