/*
 * Pairs a bound object with its CosNaming binding type; both fields are final.
 */
package com.obnefen.eas.naming.corba;

import org.omg.CosNaming.BindingType;

class ValueAndType
{
  final Object object;
  final BindingType type;

  ValueAndType(Object obj, BindingType bt)
    {
      object = obj;
      type = bt;
    }
}
