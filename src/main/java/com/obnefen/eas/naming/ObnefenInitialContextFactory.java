/*
 * Maps each provider URL to a NamingManager and opens a context on that manager's root bucket;
 * createContext and resolveNamingManager are the steps a subclass can override. The URL-to-binding
 * map is static and locked on itself, so all instances of this factory share one binding per URL,
 * and a cached binding is never removed.
 */
package com.obnefen.eas.naming;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

import org.apache.log4j.Category;

/**
 * JNDI InitialContextFactory that creates a DefaultJndiContext on the
 * root bucket of the NamingManager resolved from "java.naming.provider.url".
 * <p>
 * "eas://internal" selects the server's internal naming manager,
 * "eas://javaCompNamingManager" a new DefaultNamingManager; any other
 * provider URL is bound through a NamingManagerBinding, which is shared
 * by all contexts created for the same URL.
 */
public class ObnefenInitialContextFactory implements InitialContextFactory {

    private static final Category log = Category.getInstance(ObnefenInitialContextFactory.class.getName());
    private static Map resolvedProviders = new HashMap();
    private static NamingManager internalNamingManager;

    public ObnefenInitialContextFactory() throws NamingException {
    }

    public Context getInitialContext(Hashtable env) throws NamingException {
	try {
	    return getInitialContext0(env);
	}
	catch(NamingException ex){
	    throw ex;
	}
	catch(RuntimeException ex){
	    throw ex;
	}
	catch(Error ex){
	    throw ex;
	}

    }

    public Context getInitialContext0(Hashtable env) throws NamingException {
	// A null env throws NullPointerException here. A missing PROVIDER_URL falls through to the
	// default branch of resolveNamingManager, where calling replaceFirst on null throws as well.
	String providerURL = (String) env.get(Context.PROVIDER_URL);
	NamingManager serverNamingManager = resolveNamingManager(providerURL);

	return createContext(serverNamingManager, NamingManager.ROOT_ID, env);
    }

    protected Context createContext(NamingManager nm, String id, Hashtable env) throws NamingException {
        return new DefaultJndiContext(nm, id, env);
    }

    protected NamingManager resolveNamingManager(String providerURL) throws NamingException {
	if ("eas://internal".equals(providerURL)) {
	    // Read on every call and not cached in this class.
	    return COSINSBasedNamingModule.serverNamingManager;
	} else if ("eas://javaCompNamingManager".equals(providerURL)) {
	    // Not cached: each call builds a new DefaultNamingManager.
	    return new DefaultNamingManager();
	} else {
	    // Translate an escaped '#' in the URL back to '#'.
	    providerURL = providerURL.replaceFirst("\\\\u0023", "#");
	    synchronized (resolvedProviders) {
	    Object resolvedProvider = resolvedProviders.get(providerURL);
	    if (resolvedProvider != null) {
		return (NamingManager) resolvedProvider;
	    } else {
		NamingManager result = new NamingManagerBinding(providerURL);
		resolvedProviders.put(providerURL, result);
		return result;
	    }
	    }
	}
    }

    /**
     * Shows binding, subcontext creation and compound-name lookup through a plain InitialContext.
     * It names DefaultInitialContextFactory, not this class, as the factory.
     */
    public static void main(String[] args) {
	Hashtable env = new Hashtable();
	env.put(Context.INITIAL_CONTEXT_FACTORY, "com.obnefen.eas.naming.DefaultInitialContextFactory");
	try {
	    Context ctx = new InitialContext(env);
	    ctx.bind("firstname", "Jane");
	    ctx.bind("lastname", "Doe");
	    System.out.println("firstname=" + ctx.lookup("firstname") + ", lastname=" + ctx.lookup("lastname"));

	    Context subCtx = ctx.createSubcontext("phone");
	    ctx.bind("phone/jd-mob", "55501234");
	    System.out.println("(full-name)jd-mob=" + ctx.lookup("phone/jd-mob"));

	    System.out.println("(subctx)jd-mob=" + subCtx.lookup("jd-mob"));

	    ctx.close();
	} catch (NamingException e) {
	    e.printStackTrace();
	}
    }
}
