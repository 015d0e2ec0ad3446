/*
 * Client-side NamingManager for one provider URL: it turns the URL into a remote reference through
 * the default ORB and forwards every call to that reference. Every forwarding method has the same
 * shape. With nothing cached, it resolves the reference and calls once, and a RemoteException
 * reaches the caller. With a cached reference, a RemoteException clears the cache and the call is
 * repeated on a freshly resolved reference, and a second failure then propagates.
 */
package com.obnefen.eas.naming;

import com.obnefen.eas.api.rmi.PortableRemoteObjectExt;

import java.rmi.RemoteException;

import javax.naming.CommunicationException;
import javax.naming.ConfigurationException;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

import org.apache.log4j.Category;
import org.omg.CORBA.ORB;

/**
 * An implementation of the NamingManager interface that lazily resolves
 * the remote NamingManager for the given provider URL and delegates
 * to it. On a RemoteException the resolved reference is dropped and
 * the call is retried once with a freshly resolved NamingManager.
 */
public class NamingManagerBinding implements NamingManager {

    private static final Category log = Category.getInstance(com.obnefen.eas.naming.NamingManagerBinding.class);

    /**
     * Null until first use, and null again after a failed remote call. Volatile, so the unlocked
     * read in getNamingManager sees a fully published reference.
     */
    private volatile NamingManager namingManager;
    /**
     * Fixed for the life of this object; ObnefenInitialContextFactory shares one binding per
     * distinct URL string.
     */
    private String providerURL;

    NamingManagerBinding(String providerURL) {
	this.providerURL = providerURL;
    }

    /**
     * Copies the field into a local variable once, so a concurrent reset to null by another thread
     * cannot make this method return null.
     */
    private NamingManager getNamingManager() throws NamingException {
	NamingManager nm = namingManager;
	if (nm == null) {
	    synchronized(this) {
	    	nm = namingManager;
	    	if (nm == null) {
	    		// "eas:iiop//" URLs are served by the clustered naming manager proxy.
	    		Object impl = null;
	    		if (providerURL.startsWith("eas:iiop//")) {
	    			impl = new ClusteredNamingManagerProxy(PortableRemoteObjectExt.getDefaultOrb(), providerURL);
	    		} 
	    		
	    		// Other URLs are handed to the ORB as a stringified reference (IOR, corbaloc or
	    		// corbaname) and narrowed to NamingManager. Any failure, including a malformed
	    		// URL, is logged and becomes a CommunicationException; the stack trace is logged
	    		// only at debug level.
	    		if (impl == null) {
	    			try {
	    				ORB orb = PortableRemoteObjectExt.getDefaultOrb();
	    				impl = orb.string_to_object(providerURL);
	    				impl = PortableRemoteObject.narrow(impl, NamingManager.class);
	    			} catch (Exception e) {
	    				log.error("Unable to lookup NamingManager using provider-url=" + providerURL + ": " + e);
	    				if (log.isDebugEnabled()) {
	    					log.debug("Unable to lookup NamingManager using provider-url=" + providerURL, e);
	    				}
	    				throw new CommunicationException("Unable to lookup NamingManager (provider-url=" + providerURL + " : " + e.getMessage());
	    			}
	    		}
	    		
			    // The clustered proxy is not narrowed, so this check is what catches a wrong
			    // object type. It raises ConfigurationException rather than
			    // CommunicationException, marking a setup error instead of an unreachable server.
			    if (!(impl instanceof NamingManager)) {
			    	String msg = "Configuration error; expected to find an object instance-of NamingManager, was " + impl.getClass().getName();
			    	log.error(msg);
			    	throw new ConfigurationException(msg);
			    }
			    nm = (NamingManager)impl;
			    // Published only after the type check, so no thread ever sees an unchecked object.
			    namingManager = nm;
	    	}
		}
		
	}
	return nm;
	}

    public String createNamingBucket(String parentId, Name name) throws NamingException, RemoteException {
    	if (namingManager == null) {
    		return getNamingManager().createNamingBucket(parentId, name);
    	} else {
    		try {
    			return getNamingManager().createNamingBucket(parentId, name);
    		} catch (RemoteException e) {
    			// Clearing the field makes getNamingManager resolve the URL again, so the retry
    			// can reach a restarted or different server.
    			namingManager = null;
    			return getNamingManager().createNamingBucket(parentId, name);
    		} 
    	}
    }

    public Object lookup(String nbID, Name name) throws NamingException, RemoteException {
    	if (namingManager == null) {
    		return getNamingManager().lookup(nbID, name);
    	} else {
    		try {
    			return getNamingManager().lookup(nbID, name);
    		} catch (RemoteException e) {
    			namingManager = null;
    			return getNamingManager().lookup(nbID, name);
    		}
    	}
    }

    /**
     * If the first bind took effect on the server before the RemoteException, the retry sends the
     * same binding to the server a second time.
     */
    public void bind(String nsID, Name name, Object value) throws NamingException, RemoteException {
    	if (namingManager == null) {
    		getNamingManager().bind(nsID, name, value);
    	} else {
    		try {
    			getNamingManager().bind(nsID, name, value);
    		} catch (RemoteException e) {
    			namingManager = null;
    			getNamingManager().bind(nsID, name, value);
    		}
    	}
    }
    
    public void rebind(String nsId, Name name, Object value) throws NamingException, RemoteException {
    	if (namingManager == null) {
    		getNamingManager().rebind(nsId, name, value);
    	} else {
    		try {
    			getNamingManager().rebind(nsId, name, value);
    		} catch (RemoteException e) {
    			namingManager = null;
    			getNamingManager().rebind(nsId, name, value);
    		}
    	}
    }

    public void rename(String nbId, Name oldname, Name newname) throws NamingException, RemoteException {
    	if (namingManager == null) {
    		getNamingManager().rename(nbId, oldname, newname);
    	} else {
    		try {
    			getNamingManager().rename(nbId, oldname, newname);
    		} catch (RemoteException e) {
    			namingManager = null;
    			getNamingManager().rename(nbId, oldname, newname);
    		}
    	}
    }

    /**
     * If the first attempt removed the binding before failing, the retry returns whatever the
     * server reports for a name that is now gone.
     */
    public Object removeBinding(String nsID, Name name) throws NamingException, RemoteException {
    	if (namingManager == null) {
    		return getNamingManager().removeBinding(nsID, name);
    	} else {
    		try {
    			return getNamingManager().removeBinding(nsID, name);
    		} catch (RemoteException e) {
    			namingManager = null;
    			return getNamingManager().removeBinding(nsID, name);
    		}
    	}
    }

    public String[] getBindingNames(String nsID, Name name) throws NamingException, RemoteException {
    	if (namingManager == null) {
    		return getNamingManager().getBindingNames(nsID, name);
    	} else {
    		try {
    			return getNamingManager().getBindingNames(nsID, name);
    		} catch (RemoteException e) {
    			namingManager = null;
    			return getNamingManager().getBindingNames(nsID, name);
    		}
    	}
    }

    public String[] name(String nbID) throws NamingException, RemoteException {
    	if (namingManager == null) {
    		return getNamingManager().name(nbID);
    	} else {
    		try {
    			return getNamingManager().name(nbID);
    		} catch (RemoteException e) {
    			namingManager = null;
    			return getNamingManager().name(nbID);
    		}
    	}
    }

    public String[] getNames(String nbID) throws NamingException, RemoteException {
    	if (namingManager == null) {
    		return getNamingManager().getNames(nbID);
    	} else {
    		try {
    			return getNamingManager().getNames(nbID);
    		} catch (RemoteException e) {
    			namingManager = null;
    			return getNamingManager().getNames(nbID);
    		}
    	}
    }
}
