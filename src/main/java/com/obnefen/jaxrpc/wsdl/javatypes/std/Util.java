/*
 * Checks a list of entities in order and returns false at the first one whose validate fails; an
 * empty list counts as valid.
 */
package com.obnefen.jaxrpc.wsdl.javatypes.std;

import com.obnefen.jaxrpc.wsdl.javatypes.Entity;

import java.util.Iterator;
import java.util.List;

public class Util {
  public static boolean validateEntityList(List entityList) {
    Entity element;
    for (Iterator iter = entityList.iterator(); iter.hasNext();) {
      element = (Entity) iter.next();
      // Each element must be an Entity, otherwise the cast throws ClassCastException.
      if (! element.validate())
        return false;
    }
    // all elements are valid
    return true;
  }
}
