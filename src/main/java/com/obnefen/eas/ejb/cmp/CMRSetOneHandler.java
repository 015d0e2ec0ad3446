package com.obnefen.eas.ejb.cmp;

import com.obnefen.eas.api.cmp.KeyValue;
import com.obnefen.eas.api.cmp.TableKey;
import com.obnefen.eas.api.cmp.TableLayout;
import com.obnefen.eas.api.metamodel.EjbRelationshipRole;
import com.obnefen.eas.ejb.api.EjbID;
import com.obnefen.eas.ejb.api.EjbInvocationBlock;
import com.obnefen.eas.ejb.api.InstanceMetaObject;
import com.obnefen.eas.ejb.mop.AbstractLocalStub;
import com.obnefen.util.stub.MethodRef;

import org.apache.log4j.Category;

/**
 * The purpose of this class is to intercept set operations
 * on singlevalued relationship fields.
 *
 */
public class CMRSetOneHandler extends MethodHandler {

  private static final Category log = Category.getInstance(CMRSetOneHandler.class.getName());

  MonoRelationView view;
  TableKey destinationKey;

  /**
   * @param method the setter method
   * @param view
   */
  public CMRSetOneHandler(MethodRef method, MonoRelationView view) {
    super(method);
    this.view = view;

    // The destination key layout comes from the opposite role's source table. It is resolved once
    // here and later used to turn the argument's primary key into a KeyValue.
    TableLayout destinationTable = view.getEjbRelationshipRole().getOppositeRole().getRoleSource().getTableLayout();
    destinationKey = destinationTable.getPrimaryKey();
  }

  public Object invoke(Object instance, CMPState state, Object[] args) throws Exception
  {
    if(log.isDebugEnabled())
      log.debug(getClass().getName()+".invoke ["+method.getName()+"]");


    KeyValue source = state.getPrimaryKeyValue();

    // A null argument disconnects the source instead of failing, unlike the collection setters.
    if(args[0] == null) {
      if(log.isDebugEnabled()) log.debug("Disconnecting "+source);
      view.disconnect(source);
    }
    else {
      if(log.isDebugEnabled()) log.debug("Argument: "+args[0]);

      Object pk = null;

      // We expect a local stub of the destination type,
      // so the argument should have type AbstractLocalStub.
      //
      if(!(args[0] instanceof AbstractLocalStub))
        throw new IllegalArgumentException("Unexpected argument: "+args[0]);

      // Notice that we don't have to get the primary key
      // from the destination instance in order to establish
      // a connection, the EjbID will do.

      EjbID ejbid = ((AbstractLocalStub)args[0]).ejbid;

      EjbInvocationBlock ib = (EjbInvocationBlock) EjbInvocationBlock.currentEjbInvocationBlock.get();

      // The lookup may return null. In that case the removal check is skipped and the connection
      // is made from the EjbID alone.
      InstanceMetaObject mo = ib.getMOP().lookupEntityInstanceMetaObject(ejbid, ib.getTransaction());
      if(mo != null && mo.isRemoved()) {

        if(log.isDebugEnabled()) log.debug("isRemoved: "+mo.isRemoved());

        throw new IllegalArgumentException("Argument to CMR set accessor is removed");
      }

      pk = ejbid.getPrimaryKey();

      // Create the destination key value
      KeyValue destination = destinationKey.createKeyValue(pk);
      if(log.isDebugEnabled()) log.debug("Connecting "+source+" to "+destination);

      // The last argument is true only when this role's multiplicity equals MULTIPLICITY_ONE,
      // ignoring case.
      view.connect(source, destination, view.getEjbRelationshipRole().getMultiplicity().equalsIgnoreCase(EjbRelationshipRole.MULTIPLICITY_ONE));
    }

    return null;
  }
}
