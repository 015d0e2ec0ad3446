package com.obnefen.eas.ejb.cmp;

import com.obnefen.util.stub.MethodRef;

import java.util.Collection;

import org.apache.log4j.Category;

/**
 * The purpose of this class is to intercept set operations
 * on multiavalued (collection valued) relationship fields.
 *
 */
public class CMRSetSetHandler extends MethodHandler {

    private static final Category log = Category.getInstance(CMRSetSetHandler.class.getName());

    MultiRelationView view;

    /**
     * @param method the setter method
     * @param view
     */
    public CMRSetSetHandler(MethodRef method, MultiRelationView view) {
        super(method);
        this.view = view;
    }

    public Object invoke(Object instance, CMPState state, Object[] args) throws Exception
    {
        if(log.isDebugEnabled())
          log.debug(getClass().getName()+".invoke ["+method.getName()+"]");

        // Null is refused before the cast, since a null setter argument is left undefined by the
        // specification.
        if(args[0] == null)
            throw new IllegalArgumentException("Multivalued CMR field setter called with null argument");

        // Unlike CMRSetCollectionHandler, any Collection is accepted here, with no
        // PersistentCollection or role check. A non-Collection argument fails with a
        // ClassCastException.
        view.reassign((Collection)args[0], state.getPrimaryKeyValue());

        // If the setter was called with null as an argument, an exception
        // must have been thrown just before this point. It is kind of
        // hard to distinguish the use of non-persistent collections that
        // would disconnect all current members, from collections with a
        // single null element. Anyhoo, what is supposed to happen if you
        // invoke a collection valued setter with null is not covered by
        // the specification.

        return null;
    }
}
