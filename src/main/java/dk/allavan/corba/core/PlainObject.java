/*
 * Bare object reference whose behavior all comes from the supplied delegate; it reports no
 * repository ids.
 */
package dk.allavan.corba.core;

import org.omg.CORBA.portable.IDLEntity;
import org.omg.CORBA_2_3.portable.ObjectImpl;

class PlainObject extends ObjectImpl implements IDLEntity {
  PlainObject(ObjectDelegate delegate) {
    _set_delegate(delegate);
  }

  static final String[] EMPTY_SARR = new String[0];
  
  public String[] _ids() {
    return EMPTY_SARR;
  }

}
