package com.obnefen.eas.ejb.api;

import com.obnefen.eas.api.metamodel.EjbEntityComponent;

/**
 * Cache of CMP entity state, keyed by entity component and primary key.
 */
public interface CMPCache
{

	public abstract void insert(EjbEntityComponent ejb, Object key, Object[] state);
	/**
	 * Returns the state array stored by insert for the same component and key.
	 */
	public abstract Object[] lookup(EjbEntityComponent ejb, Object key);
	public abstract void clear(EjbEntityComponent ejb, Object id);

}
