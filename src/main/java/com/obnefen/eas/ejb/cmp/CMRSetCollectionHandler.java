package com.obnefen.eas.ejb.cmp;

import com.obnefen.util.stub.MethodRef;

import org.apache.log4j.Category;

/**
 * The purpose of this class is to intercept set operations
 * on multiavalued (collection valued) relationship fields.
 *
 */
public class CMRSetCollectionHandler extends MethodHandler {

  private static final Category log = Category.getInstance(CMRSetCollectionHandler.class.getName());

  MultiRelationView view;

  /**
   * @param method the setter method
   * @param view
   */
  public CMRSetCollectionHandler(MethodRef method, MultiRelationView view) {
    super(method);
    this.view = view;
  }

  public Object invoke(Object instance, CMPState state, Object[] args) throws Exception
  {

    // Null is rejected here because the specification leaves a null collection setter undefined.
    if(args[0] == null)
      throw new IllegalArgumentException("Multivalued CMR field setter called with null argument");

    // Only a PersistentCollection is accepted, since its view carries the relationship role
    // checked below. Plain collections are refused.
    if(!(args[0] instanceof PersistentCollection))
      throw new IllegalArgumentException("Wrong kind of Collection");

    PersistentCollection col = (PersistentCollection) args[0];

    if(log.isDebugEnabled())
      log.debug("invoke [" + col.getView().getEjbRelationshipRole().getRoleSource() + "."+method.getName()+"]");

    // Roles are compared by identity, so a collection from any other relationship is rejected,
    // even if its element type matches.
    if(col.getView().getEjbRelationshipRole() != view.getEjbRelationshipRole())
      throw new IllegalArgumentException("Wrong relationship role: "+col.getView().getEjbRelationshipRole()+", expected: "+view.getEjbRelationshipRole());

    // Reached only after every check passes, so a rejected argument leaves the relation unchanged.
    view.reassign(col, state.getPrimaryKeyValue());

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
