/*
 * Gives a message-driven bean its context by calling setMessageDrivenContext() with the invocation
 * block's first argument, logging at debug level. The pooled message-driven component runs this on
 * every new instance before the create callback.
 */
package com.obnefen.eas.ejb.metamodel;

import com.obnefen.eas.api.metamodel.EjbOperation;
import com.obnefen.eas.ejb.api.EjbInvocationBlock;

import javax.ejb.MessageDrivenBean;
import javax.ejb.MessageDrivenContext;

import org.apache.log4j.Category;

/**
 * @see javax.ejb.MessageDrivenBean#setMessageDrivenContext(MessageDrivenContext)
 */
public class MOPEjbSetMessageDrivenContextOperation extends MOPEjbContextOperation {
	
	private final static Category log = Category.getInstance(MOPEjbSetMessageDrivenContextOperation.class);
	
	/**
	 * Constructor for MOPEjbSetMessageDrivenContextOperation.
	 */
	public MOPEjbSetMessageDrivenContextOperation() {
		this.setSelector("setMessageDrivenContext(javax.ejb.MessageDrivenContext)");
		this.setTransactionAttribute(EjbOperation.TX_ATTR_UNSPECIFIED);
    }

	/**
	 * @see com.obnefen.eas.ejb.metamodel.MOPEjbInstanceOperation#invoke(com.obnefen.eas.ejb.api.EjbInvocationBlock)
	 */
	public void invoke(EjbInvocationBlock ib) {
		// The instance cast sits outside the try, so a wrong bean type throws to the caller
		// instead of being recorded.
		MessageDrivenBean mdb = (MessageDrivenBean) ib.getInstance();
		try {
			if( log.isDebugEnabled() ) {
				log.debug(new StringBuffer().append("invoke - messageDrivenBean=")
					.append(mdb)
					.append(", MessageDrivenContext=")
					.append(ib.getArguments()[0])		
					.toString());
			}
			mdb.setMessageDrivenContext((MessageDrivenContext) ib.getArguments()[0]);
		} catch (Exception e) {                
            // This is recorded as a system exception, which createPooledInstance() rethrows ahead
            // of any user exception.
            ib.setSystemException(e);
		}			
	}
	
}
