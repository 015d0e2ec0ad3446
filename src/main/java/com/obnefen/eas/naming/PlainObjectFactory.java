/*
 * JNDI object factory that turns a Reference into a new instance of the class the reference names.
 * The class is loaded and initialized through the thread's context class loader and built with its
 * no-argument constructor. Reference addresses are ignored, and anything else yields null, which
 * tells JNDI that this factory made nothing.
 */
package com.obnefen.eas.naming;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

public class PlainObjectFactory implements ObjectFactory {

    public PlainObjectFactory() {
    }

    public Object getObjectInstance(Object refObject, Name name, Context nameCtx, Hashtable env) throws Exception {
	if (refObject instanceof Reference) {
	    Reference ref = (Reference) refObject;

	    String objectToBindName = ref.getClassName();
	    if (objectToBindName != null) {
		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
		Class objectToBind = Class.forName(objectToBindName, true, classLoader);
		return objectToBind.newInstance();
	    }
	}

	return null;
    }
}
