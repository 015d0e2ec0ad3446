/*
 * Passes the entity context from the invocation block's first argument to an entity bean's
 * setEntityContext(), logging at debug level and recording any exception on the block.
 */
package com.obnefen.eas.ejb.metamodel;

import com.obnefen.eas.api.metamodel.EjbOperation;
import com.obnefen.eas.ejb.api.EjbInvocationBlock;

import javax.ejb.EntityBean;
import javax.ejb.EntityContext;

import org.apache.log4j.Category;

/**
 * @see javax.ejb.EntityBean#setEntityContext(EntityContext)
 */
public class MOPEjbSetEntityContextOperation extends MOPEjbContextOperation {
	
	private final static Category log = Category.getInstance(MOPEjbSetEntityContextOperation.class);
	
	/**
	 * Constructor for MOPEjbSetEntityContextOperation.
	 */
	public MOPEjbSetEntityContextOperation() {
		this.setSelector("setEntityContext(javax.ejb.EntityContext)");
		this.setTransactionAttribute(EjbOperation.TX_ATTR_UNSPECIFIED);
    }

	/**
	 * @see com.obnefen.eas.ejb.metamodel.MOPEjbInstanceOperation#invoke(com.obnefen.eas.ejb.api.EjbInvocationBlock)
	 */
	public void invoke(EjbInvocationBlock ib) {
		EntityBean entityBean = (EntityBean) ib.getInstance();
		try {
			if( log.isDebugEnabled() ) {
				log.debug(new StringBuffer().append("invoke - entityBean=")
					.append(entityBean)
					.append(", EntityContext=")
					.append(ib.getArguments()[0])		
					.toString());
			}
			// Argument errors, such as an empty array or a value that is not an EntityContext, are
			// caught below along with the bean's own exceptions.
			entityBean.setEntityContext((EntityContext) ib.getArguments()[0]);
		} catch (Exception e) {                
            // This is recorded as a user exception, while the session and message-driven context
            // setters record system exceptions.
            ib.setUserException(e);
		}			
	}
	
}
