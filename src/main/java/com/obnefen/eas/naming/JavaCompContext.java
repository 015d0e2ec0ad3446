/*
 * A DefaultJndiContext whose subcontexts are also JavaCompContext instances, because the
 * superclass creates them through the overridden newJndiContext; lookup simply returns the
 * superclass result.
 */
package com.obnefen.eas.naming;

import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingException;

public class JavaCompContext extends DefaultJndiContext {

    protected Map cache;

    public JavaCompContext(NamingManager namingManager, String bucketID, Hashtable env) {
	super(namingManager, bucketID, env);
    }

    protected Context newJndiContext(NamingManager namingManager, String bid, Hashtable env) {
	return new JavaCompContext(namingManager, bid, env);
    }

    public Object lookup(String nameString) throws NamingException {
	Object result = null;
	result = super.lookup(nameString);
	return result;
    }
}
