package com.obnefen.eas.ejb.cmp;

import com.obnefen.util.stub.MethodRef;

import org.apache.log4j.Category;

/**
 * The purpose of this class is to intercept get operations
 * on singlevalued relationship fields.
 *
 */
public class CMRGetOneHandler extends MethodHandler {

    private static final Category log = Category.getInstance(CMRGetOneHandler.class.getName());

    MonoRelationView view;

    /**
     * @param method the getter method
     * @param view
     */
    public CMRGetOneHandler(MethodRef method, MonoRelationView view) {
        super(method);
        this.view = view;
    }

    public Object invoke(Object instance, CMPState state, Object[] args) throws Exception {
        if(log.isDebugEnabled())
          log.debug(getClass().getName()+".invoke ["+method.getName()+"]");
        // Resolved on every call from the owner's primary key; nothing is cached here, unlike the
        // collection getter.
        Object returnValue = view.getDestination(state.getPrimaryKeyValue());
        return returnValue;
    }
}
