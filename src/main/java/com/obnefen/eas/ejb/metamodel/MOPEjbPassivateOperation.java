/*
 * Calls an entity bean's ejbPassivate() for the instance carried by an invocation block, logging
 * at debug level and recording any exception on the block instead of throwing it.
 */
package com.obnefen.eas.ejb.metamodel;

import com.obnefen.eas.api.metamodel.EjbOperation;
import com.obnefen.eas.ejb.api.EjbInvocationBlock;

import javax.ejb.EntityBean;

import org.apache.log4j.Category;

/**
 * @see javax.ejb.EntityBean#ejbPassivate()
 */
public class MOPEjbPassivateOperation extends MOPEjbInstanceAPICallbackOperation {
	
	private final static Category log = Category.getInstance(MOPEjbPassivateOperation.class);
	
	/**
	 * Constructor for MOPEjbPassivateOperation.
	 */
	public MOPEjbPassivateOperation() {
		this.setSelector("ejbPassivate()");
		this.setTransactionAttribute(EjbOperation.TX_ATTR_UNSPECIFIED);
    }

	/**
	 * @see com.obnefen.eas.ejb.metamodel.MOPEjbInstanceOperation#invoke(com.obnefen.eas.ejb.api.EjbInvocationBlock)
	 */
	public void invoke(EjbInvocationBlock ib) {
		// The cast sits outside the try, so a non-entity instance throws ClassCastException to the
		// caller instead of being recorded.
		EntityBean entityBean = (EntityBean) ib.getInstance();
		try {
			if( log.isDebugEnabled() ) {
				log.debug(new StringBuffer().append("invoke - entityBean=")
					.append(entityBean)
					.toString());
			}
			entityBean.ejbPassivate();
		} catch (Exception e) {                
            // Failures are stored as user exceptions, unlike the session and message-driven
            // context setters, which store system exceptions.
            ib.setUserException(e);
		}			
	}
	
}
