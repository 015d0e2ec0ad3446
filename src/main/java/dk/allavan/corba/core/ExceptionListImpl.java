/*
 * Holds exception type codes in an ordered, growable list. add appends duplicates as they are.
 * item and remove reject any index outside 0 to count()-1 with Bounds.
 */
package dk.allavan.corba.core;

import java.util.ArrayList;

import org.omg.CORBA.Bounds;
import org.omg.CORBA.ExceptionList;
import org.omg.CORBA.TypeCode;

class ExceptionListImpl extends ExceptionList {

    ArrayList list = new ArrayList();

    public int count() {
	return list.size();
    }

    public void add(TypeCode tc) {
	list.add(tc);
    }

    public TypeCode item(int idx) throws Bounds {
	if (idx < 0 || idx >= list.size()) {
	    throw new Bounds();
	}
	return (TypeCode) list.get(idx);
    }

    public void remove(int idx) throws Bounds {
	if (idx < 0 || idx >= list.size()) {
	    throw new Bounds();
	}
	list.remove(idx);
    }

}
