/*
 * Base for home meta-objects. handleInvocation wraps each call first in the security facet and
 * then in the transaction facet, running the after-hooks in reverse order, and leaves the actual
 * call to the subclass's invoke. The helper invoke runs an operation under the block's run-as
 * subject, and goes through AccessController when a security manager is installed.
 */
package com.obnefen.eas.ejb.mop;

import com.obnefen.eas.ejb.api.EjbInvocationBlock;
import com.obnefen.eas.ejb.api.HomeMetaObject;
import com.obnefen.eas.ejb.api.SecurityFacet;
import com.obnefen.eas.ejb.api.TransactionFacet;
import com.obnefen.eas.ejb.metamodel.MOPEjbOperation;
import com.obnefen.eas.security.SecurityContext;

import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.security.auth.Subject;

import org.apache.log4j.Category;

/**
 * Common operations of a Home MetaObject.
 */

public abstract class AbstractHomeMetaObject
	implements HomeMetaObject {
    
    private static final Category log
        = Category.getInstance(AbstractHomeMetaObject.class.getName());

    /**
     * handleInvocation uses both facets without null checks, so both setters must be called before
     * the first invocation.
     */
    protected TransactionFacet transactionFacet;
    protected SecurityFacet securityFacet;

    public void setTransactionFacet (TransactionFacet tf) {
	transactionFacet = tf;
    }

    public TransactionFacet getTransactionFacet() {
	return transactionFacet;
    }

    public void setSecurityFacet (SecurityFacet sf) {
	securityFacet = sf;
    }

    public SecurityFacet getSecurityFacet() {
	return securityFacet;
    }

    public void handleInvocation (EjbInvocationBlock ib) {
        if (log.isDebugEnabled())
            log.debug("handleInvocation, id = " + ib.getEjbID());

	securityFacet.beforeInvocation(ib);

	// Each later stage runs only if no earlier before-hook marked the block failed. The
	// transaction afterInvocation still runs when its own beforeInvocation failed, and the
	// security afterInvocation runs in every case, so every before-hook that ran is paired with
	// its after-hook.
	if (!ib.failed()) {
	    transactionFacet.beforeInvocation(ib);

	    if (!ib.failed())
		invoke(ib);

	    transactionFacet.afterInvocation(ib);
	}

	securityFacet.afterInvocation(ib);
    }

    protected abstract void invoke (EjbInvocationBlock ib);
    
    public boolean isInstanceMetaObject() {
	return false;
    }

    public boolean isHomeMetaObject() {
	return true;
    }
    
    /**
     * Helper method which insures that the invocation is done with the
     * correct identity.
     */
    protected void invoke (final MOPEjbOperation op, 
                     final EjbInvocationBlock ib) 
    {
	final Subject runAsSubject = ib.getRunAsSubject();
	final SecurityManager sm = System.getSecurityManager();

        if (log.isDebugEnabled())
            log.debug(new StringBuffer()
                      .append("Executing ")
                      .append(op)
                      .append(" with identity ")
                      .append(runAsSubject)
                      .toString());

	// No subject and no security manager calls the operation directly, and no subject with a
	// manager runs the block itself as the privileged action. With a subject, the block runs
	// through SecurityContext.doAs, wrapped in a privileged action when a manager is installed.
	if (runAsSubject == null) {
	    if (sm == null)
		op.invoke(ib);
	    else
		AccessController.doPrivileged(ib);
	    
	} else {
	    if (sm == null) 
		SecurityContext.doAs(runAsSubject, ib);
	    else 
		AccessController.doPrivileged(
					      new PrivilegedAction() {
					          public Object run() {
						      SecurityContext.doAs(runAsSubject, ib);
						      return null;
						  }
					      });
	}
    }

}
