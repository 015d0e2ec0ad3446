/*
 * Builds the instance and home metaobjects for a given EJB component; either creation may throw.
 */
package com.obnefen.eas.ejb.api;

import com.obnefen.eas.api.metamodel.EjbComponent;

public interface MetaObjectFactory {

	public InstanceMetaObject createInstanceMetaObject(EjbComponent instanceComponent) throws Exception;
	public HomeMetaObject createHomeMetaObject(EjbComponent homeComponent) throws Exception;

}
