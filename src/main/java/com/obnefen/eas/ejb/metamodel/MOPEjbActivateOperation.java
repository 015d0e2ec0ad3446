package com.obnefen.eas.ejb.metamodel;

import com.obnefen.eas.api.metamodel.EjbOperation;
import com.obnefen.eas.ejb.api.EjbInvocationBlock;

import javax.ejb.EnterpriseBean;
import javax.ejb.EntityBean;
import javax.ejb.SessionBean;

import org.apache.log4j.Category;

/**
 * @see javax.ejb.EntityBean#ejbActivate()
 * @see javax.ejb.SessionBean#ejbActivate()
 */
public class MOPEjbActivateOperation extends MOPEjbInstanceAPICallbackOperation {

	private final static Category log = Category.getInstance(MOPEjbActivateOperation.class);

	public MOPEjbActivateOperation() {
		this.setSelector("ejbActivate()");
		this.setTransactionAttribute(EjbOperation.TX_ATTR_UNSPECIFIED);
	}

	/**
	 * Entity and session components both install this operation.
	 */
	public void invoke(EjbInvocationBlock ib) {
		EnterpriseBean bean = ib.getInstance();
		try {
			if( log.isDebugEnabled() ) {
				log.debug("invoke - bean=" + bean);
			}
			if( bean instanceof EntityBean ) {
				((EntityBean) bean).ejbActivate();
			} else {
				((SessionBean) bean).ejbActivate();
			}
		} catch (Exception e) {
			// Any exception from ejbActivate() is recorded as a user exception.
			ib.setUserException(e);
		}
	}

}
