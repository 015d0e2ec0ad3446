package com.obnefen.eas.ejb.metamodel;

import com.obnefen.eas.ejb.api.EjbInvocationBlock;
import com.obnefen.eas.ejb.cmp.CMPState;

import javax.ejb.DuplicateKeyException;

import org.apache.log4j.Category;

public class MOPEjbCMPCreateOperation 
        extends MOPEjbEntityCreateOperation {
        
    private static final Category log = Category.getInstance(MOPEjbCMPCreateOperation.class.getName());

    /**
     * ejbCreate runs first so the bean can set its primary key. The key is read only after that,
     * and then the row is inserted. A duplicate key becomes a user exception and ejbPostCreate is
     * skipped; ejbPostCreate runs only after a successful insert.
     */
    public void invoke(final EjbInvocationBlock ib) {
        CMPState state = CMPState.getCMPState(ib.getInstance());
        state.init();
        
        // create is invoked first, and the ejbCreate method is allowed set the pk
        invokeEjbCreate(ib);
        if (ib.failed())
            return;
            
        try{
            // get the pk, as set by the application ejbCreate method
            Object primaryKeyObject = state.getPrimaryKeyObject();
            
            // insert the row, if failed, raise an exception
            state.create(ib);
            //and set the result
            if (log.isDebugEnabled()) {
                log.debug(new StringBuffer("MOPEjbCMPCreateOperation.invoke, result: ")
                    .append(primaryKeyObject).toString());
            }
            
            ib.setResult(primaryKeyObject);
        }catch(DuplicateKeyException ex) {
            ib.setUserException(ex);
            return;  
        }
        
        invokePostEjbCreate(ib);
    }
}
