package com.obnefen.eas.naming;

import com.obnefen.eas.api.rmi.PortableRemoteObjectExt;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.spi.ObjectFactory;

import org.apache.log4j.Category;
import org.omg.CORBA.ORB;

/**
 * Base of the URL context factories of CORBA object URLs (found through the URL package prefix
 * com.obnefen.eas.naming.protocol): a URL, or the first of several that resolves, is turned into
 * its object with the ORB of the environment ("java.naming.corba.orb"), else the default ORB.
 * There is no context of such URLs, so JNDI uses the initial context for other names.
 */
public abstract class AbstractCorbaURLContextFactory implements ObjectFactory {

    protected abstract Category log();

    public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable environment)
            throws NamingException {
        if (obj instanceof String)
            return resolve((String) obj, environment);
        if (obj instanceof String[]) {
            String[] urls = (String[]) obj;
            NamingException last = new NamingException("no URL given");
            for (int i = 0; i < urls.length; i++) {
                try {
                    return resolve(urls[i], environment);
                } catch (NamingException ex) {
                    last = ex;
                }
            }
            throw last;
        }
        return null;
    }

    protected Object resolve(String url, Hashtable environment) throws NamingException {
        ORB orb = null;
        if (environment != null)
            orb = (ORB) environment.get("java.naming.corba.orb");
        if (orb == null)
            orb = PortableRemoteObjectExt.getDefaultOrb();
        try {
            return orb.string_to_object(url);
        } catch (org.omg.CORBA.SystemException ex) {
            if (log().isDebugEnabled())
                log().debug("cannot resolve " + url, ex);
            NamingException ne = new NamingException("cannot resolve " + url + ": " + ex);
            ne.setRootCause(ex);
            throw ne;
        }
    }
}
