package com.obnefen.eas.ejb.cmp;

import com.obnefen.util.stub.MethodRef;

import org.apache.log4j.Category;

/**
 * The purpose of this class is to intercept get operations
 * on multiavalued (collection valued) relationship fields.
 *
 */
public class CMRGetSetHandler extends MethodHandler {

    private static final Category log = Category.getInstance(CMRGetSetHandler.class.getName());

    MultiRelationView view;

    /**
     * @param method the getter method
     * @param view
     */
    public CMRGetSetHandler(MethodRef method, MultiRelationView view) {
        super(method);
        this.view = view;
    }

    public Object invoke(Object instance, CMPState state, Object[] args) throws Exception {
        if(log.isDebugEnabled())
          log.debug(getClass().getName()+".invoke ["+method.getName()+"]");
        // Builds a set view on every call from the owner's primary key, without the
        // per-transaction cache used by CMRGetCollectionHandler.
        Object returnValue = view.getSetView(state.getPrimaryKeyValue());
        return returnValue;
    }
}
