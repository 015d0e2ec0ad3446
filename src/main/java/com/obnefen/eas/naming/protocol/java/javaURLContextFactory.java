package com.obnefen.eas.naming.protocol.java;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.spi.ObjectFactory;

/**
 * The URL context factory for "java:" names: JNDI finds it through the URL package prefix
 * com.obnefen.eas.naming.protocol that the naming kernlet sets. The java:comp context it hands
 * out is the current thread's (threads it starts inherit it); the containers swap in a
 * component's context (built by NamingService.createJavaCompEnv, which binds the names as
 * "/java:comp/env/...") around the component's work and restore the old one afterwards.
 */
public class javaURLContextFactory implements ObjectFactory {

	private static final ThreadLocal javaCompContext = new InheritableThreadLocal();

	public static Context getJavaCompContext() {
		return (Context) javaCompContext.get();
	}

	public static void setJavaCompContext(Context context) {
		javaCompContext.set(context);
	}

	/**
	 * With no object, the current java:comp context, on which the caller then resolves the whole
	 * "java:" name; with a URL string, the object that name is bound to.
	 */
	public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable environment)
			throws NamingException {
		Context context = getJavaCompContext();
		if (context == null)
			throw new NamingException("No java:comp context for this component");
		if (obj instanceof String)
			return context.lookup((String) obj);
		return context;
	}
}
