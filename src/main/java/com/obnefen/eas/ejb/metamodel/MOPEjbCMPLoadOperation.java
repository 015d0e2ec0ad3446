/*
 * Load callback for container-managed entities that first fills the bean's CMP state from the
 * database and then runs the bean's own load operation through the superclass.
 */
package com.obnefen.eas.ejb.metamodel;

import com.obnefen.eas.ejb.api.EjbInvocationBlock;
import com.obnefen.eas.ejb.cmp.CMPState;

import org.apache.log4j.Category;

public class MOPEjbCMPLoadOperation extends MOPEjbLoadOperation {

    private static final Category log = Category.getInstance(MOPEjbCMPLoadOperation.class.getName());
    
    public void invoke(final EjbInvocationBlock ib) {
        // load state 
        CMPState state = CMPState.getCMPState(ib.getInstance());
        // The key comes from the invocation's entity ID, so the state load uses the key of the
        // entity being loaded.
        state.setPrimaryKeyObject(ib.getEjbID().getPrimaryKey());
        
        try {
            state.load(ib);
        } catch(Exception ex) {
            ib.setSystemException(ex);
        }
        
        // A load failure is recorded as a system exception and stops the call, so the bean's own
        // load method never sees a half-loaded state.
        if (ib.failed()) {
            return;
        }
        
        // call instance operation from interface
        super.invoke(ib);
    }
}
