/*
 * Gives a session bean its context by calling setSessionContext() with the invocation block's
 * first argument, logging at debug level and recording failures on the block instead of throwing
 * them.
 */
package com.obnefen.eas.ejb.metamodel;

import com.obnefen.eas.api.metamodel.EjbOperation;
import com.obnefen.eas.ejb.api.EjbInvocationBlock;

import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.apache.log4j.Category;

/**
 * @see javax.ejb.SessionBean#setSessionContext(SessionContext)
 */
public class MOPEjbSetSessionContextOperation extends MOPEjbContextOperation {
	
	private final static Category log = Category.getInstance(MOPEjbSetSessionContextOperation.class);
	
	/**
	 * Constructor for MOPEjbSetSessionContextOperation.
	 */
	public MOPEjbSetSessionContextOperation() {
		this.setSelector("setSessionContext(javax.ejb.SessionContext)");
		this.setTransactionAttribute(EjbOperation.TX_ATTR_UNSPECIFIED);
    }

	/**
	 * @see com.obnefen.eas.ejb.metamodel.MOPEjbInstanceOperation#invoke(com.obnefen.eas.ejb.api.EjbInvocationBlock)
	 */
	public void invoke(EjbInvocationBlock ib) {
		SessionBean sessionBean = (SessionBean) ib.getInstance();
		try {
			if( log.isDebugEnabled() ) {
				log.debug(new StringBuffer().append("invoke - sessionBean=")
					.append(sessionBean)
					.append(", SessionContext=")
					.append(ib.getArguments()[0])		
					.toString());
			}
			// An empty argument array or a value that is not a SessionContext fails inside the try
			// and is caught like the bean's own exceptions.
			sessionBean.setSessionContext((SessionContext) ib.getArguments()[0]);
		} catch (Exception e) {                
            // This is stored as a system exception, unlike entity passivation and
            // setEntityContext, which store user exceptions.
            ib.setSystemException(e);
		}			
	}
	
}
