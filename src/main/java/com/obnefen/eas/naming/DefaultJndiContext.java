package com.obnefen.eas.naming;

import java.rmi.RemoteException;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.spi.ObjectFactory;

import org.apache.log4j.Category;

/**
 * This is the default implementation of the Context interface. It contains
 * merely a notion of a bucket-ID and an environment, and delegates the
 * naming operations to a NamingManager.
 */

public class DefaultJndiContext implements javax.naming.Context {

	private static final Category log = Category.getInstance(DefaultJndiContext.class.getName());

	protected NamingManager namingManager;
	protected String bucketID;
	protected Hashtable environment;

	/**
	 * Parses names left to right with '/' as separator, case-sensitive, '\' as escape and ' as
	 * quote. Every context shares this syntax, and composeName builds its results with it.
	 */
	static class MyNameParser implements javax.naming.NameParser {
		private static final Properties syntax = new Properties();
		static {
			syntax.put("jndi.syntax.direction", "left_to_right");
			syntax.put("jndi.syntax.separator", "/");
			syntax.put("jndi.syntax.ignorecase", "false");
			syntax.put("jndi.syntax.escape", "\\");
			syntax.put("jndi.syntax.beginquote", "'");
		}
		public Name parse(String nm) throws NamingException {
			return new javax.naming.CompoundName(nm, syntax);
		}
	} 

	/**
	 * One parser instance is shared by all contexts, and getNameParser always returns it.
	 */
	static MyNameParser nameParser = new MyNameParser();

/** Constructor taking some possible params.
 * @param namingManager - a reference to NamingManager
 * @param bucketID - bucket name to use for this context
 * @param environment - properties that this context should use; a copy is kept.
 */
	public DefaultJndiContext(NamingManager namingManager, String bucketID, Hashtable environment) {
		this.namingManager = namingManager;
		this.bucketID = bucketID;
		// The caller's table is cloned, so later changes to it do not reach this context.
		// Hashtable.clone is shallow, so keys and values are shared. A null environment stays null
		// until addToEnvironment creates one.
		this.environment = (Hashtable)(environment != null ? environment.clone() : null);
	}

	/**
	 * Every place that hands back a child context goes through here: the empty-name lookup, a
	 * bucket reference, and createSubcontext. A subclass that overrides it gets its own type for
	 * all of them.
	 */
	protected Context newJndiContext(NamingManager namingManager, String bid, Hashtable env) {
		return new DefaultJndiContext(namingManager, bid, env);
	}

	/**
	 * A composite name must have exactly one component, which is reparsed with the '/' syntax. For
	 * example, the CompositeName "a/b" has two components and is rejected. Names that are not
	 * composite are returned unchanged.
	 */
	protected Name getMyComponents(Name name) throws NamingException {
		Name myComponents = name;
		if( name instanceof javax.naming.CompositeName) {
			if( name.size() > 1 )
				throw new javax.naming.InvalidNameException(name.toString() + 
					" has more components than namespace can handle");
			myComponents = nameParser.parse(name.get(0));
			}
		return myComponents;
		}

/** lookup by name.
 * For lookups of NamingBucket's, we return a new DefaultJndiContext.
 * A javax.naming.LinkRef is followed through a new InitialContext.
 * @param name
 * @return the binding object for the name
 * @exception NamingException
 */
	public Object lookup(String name) throws NamingException {
		javax.naming.Name cn = new javax.naming.CompositeName(name);
		// An empty name yields a fresh context on the same bucket and environment, not this
		// instance.
		if("".equals(name))
			return newJndiContext(namingManager, bucketID, environment);

		try {
			Object result = namingManager.lookup(bucketID, cn);
			// A null from the manager means nothing is bound there.
			if(result == null)
				throw new javax.naming.NameNotFoundException(name);
			// A bucket reference is turned into a context on that bucket. It shares this
			// environment, which the constructor clones.
			if( result instanceof NamingBucketRef ) {
				NamingBucketRef nbRef = (NamingBucketRef)result;
				return newJndiContext(namingManager, nbRef.getID(), environment);
 				}
				// Support for javax.naming.LinkRef
			if( result instanceof javax.naming.Reference) {
				javax.naming.Reference r = (javax.naming.Reference)result;
				// A LinkRef is resolved through a new InitialContext, so the address is not taken
				// relative to this bucket. A null address is reported as not found.
				if( r.getClassName().equals("javax.naming.LinkRef")) {
					javax.naming.RefAddr ra = r.get(0);
					String linkAddress = (String)ra.getContent();
					if( linkAddress == null)
						throw new javax.naming.NameNotFoundException(name);
					else
						return new javax.naming.InitialContext().lookup(linkAddress);
					}
				}
			// Everything else is resolved through factories in convertResult.
			return convertResult(result);
			}
		catch(RemoteException e) {
			javax.naming.CommunicationException ex = new javax.naming.CommunicationException(e.getMessage());
			ex.setRootCause(e);
			throw ex;
			}
		}

/** lookup by name.
 * For lookups of NamingBucket's, we return a new DefaultJndiContext.
 * @param name
 * @return the binding object for the name
 * @exception NamingException
 */
	public Object lookup(javax.naming.Name name) throws NamingException {
		// Unlike lookup(String), which resolves a LinkRef through InitialContext, this overload
		// resolves the link address in the manager's bucket with ID "0".
		if (name.isEmpty()) {
			return newJndiContext(namingManager, bucketID, environment);
        }
		try {
			Object result = namingManager.lookup(bucketID, name);
			if(result == null)
				throw new javax.naming.NameNotFoundException(name.toString());
			if( result instanceof NamingBucketRef ) {
				NamingBucketRef nb = (NamingBucketRef)result;
				return newJndiContext(namingManager, nb.getID(), environment);
 				}
				// Support for javax.naming.LinkRef
			if( result instanceof Reference) {
				Reference r = (Reference)result;
				if( r.getClassName().equals("javax.naming.LinkRef")) {
					RefAddr ra = r.get(0);
					String linkAddress = (String)ra.getContent();
					// The link address is parsed as a composite name. A null result is reported
					// with both the original name and the link address.
					Object o = namingManager.lookup("0", new javax.naming.CompositeName(linkAddress));
					if(o == null)
						throw new javax.naming.NameNotFoundException( name.toString() 
							+ " not found; link to " + linkAddress);
					if( log.isDebugEnabled())
						log.debug("lookup(): Reference : " + r.getFactoryClassName());
					if( r.getFactoryClassName() == null)
						return o;
					try {
						// The factory is loaded with this class's loader, not the thread context
						// loader that convertResult tries first. It receives the link target, not
						// the Reference. Any failure becomes a NamingException that carries only
						// the message.
						Class clazz = Class.forName(r.getFactoryClassName(), true, this.getClass().getClassLoader());
						ObjectFactory fact = (ObjectFactory)clazz.newInstance();
						o = fact.getObjectInstance(o, null, null, environment);
						}
					catch(Exception e) {
						log.error("lookup(): result=Reference, failed to convrt", e);
						throw new javax.naming.NamingException("getObjectInstance on a Reference failed: " + e.getMessage());
						}					
					return o;
					}
				if( log.isDebugEnabled())
					log.debug("lookup(): Reference : " + r.getFactoryClassName());
				try {
					// A plain Reference is handed to its own factory class. Loading, instantiation
					// and conversion errors are all turned into NamingException.
					Class clazz = Class.forName(r.getFactoryClassName(), true, this.getClass().getClassLoader());
					ObjectFactory fact = (ObjectFactory)clazz.newInstance();
					result = fact.getObjectInstance(r, null, null, environment);
					}
				catch(Exception e) {
					log.error("lookup(): result=Reference, failed to convrt", e);
					throw new javax.naming.NamingException("getObjectInstance on a Reference failed: " + e.getMessage());
					}
				}
			else {
			try {
				// The name's string form is added as a single component. For example, "a/b"
				// becomes one component, not two. Any exception is wrapped with its root cause.
				result = javax.naming.spi.NamingManager.getObjectInstance( result, new javax.naming.CompositeName().add(name.toString()), this, environment);
				}
			catch(Exception e) {
				javax.naming.NamingException ne = new javax.naming.NamingException("getObjectInstance failed");
				ne.setRootCause(e);
				throw ne;
				}
			}
			return result;
			}
		catch(RemoteException e) {
			javax.naming.CommunicationException ex = new javax.naming.CommunicationException(e.getMessage());
			ex.setRootCause(e);
			throw ex;
			}
		}

/** help-method that resolves that result of a direct lookup */
	protected Object convertResult(Object arg) throws NamingException {
		if( log.isDebugEnabled())
			log.debug("convertResult(): arg=" + arg);
		Object result = null;
		try {
		    // This call passes no name and no environment. If it throws, the raw object is kept
		    // and resolution goes on with it.
		    result = javax.naming.spi.NamingManager.getObjectInstance( arg, null, this, null);
			}
		catch(Exception e) {
			log.error("convertResult", e);
			result = arg;
			}
		// A null from the factory step is an error, never returned to the caller.
		if( result == null) {
			log.error("convertResult, getObjectInstance returned null on " + arg);
			throw new javax.naming.NamingException("getObjectInstance failed on object "+arg);
			}
		// A Reference still left here has not been resolved by JNDI, so its named factory is
		// loaded directly.
		if( result instanceof javax.naming.Reference) {
			javax.naming.Reference r = (javax.naming.Reference)result;
			try {
				if( log.isDebugEnabled())
					log.debug("convertResult; arg is a Reference - trying to load factoryClassname="
						+r.getFactoryClassName()+" using contectClassLoader="+Thread.currentThread().getContextClassLoader());
				Class clazz = null;
				try {
					clazz = Class.forName(r.getFactoryClassName(), true, Thread.currentThread().getContextClassLoader());
					}
				catch(ClassNotFoundException e) {
					// This falls back to the loader that defined this class when the context
					// loader cannot find the factory.
					clazz = Class.forName(r.getFactoryClassName());
					}
				ObjectFactory fact = (ObjectFactory)clazz.newInstance();
				result = fact.getObjectInstance(r, null, null, environment);
				}
			catch(Exception e) {
				log.error("convertResult: result=Reference, failed to convert", e);
				javax.naming.NamingException ne = new javax.naming.NamingException("getObjectInstance on a Reference failed: " + e.getMessage());
					// also add root exception
				ne.initCause(e);
				throw ne;
				}			
			}
		return result;
		}

/** binds a name and an object (only for local context)
 * @param name
 * @param obj
 * @exception NamingException
 */
	public void bind(String name, Object obj) throws NamingException {
		bind(new javax.naming.CompositeName(name), obj);
		}

/** binds a name and an object (only for local context)
 * @param name
 * @param value
 * @exception NamingException
 */
	public void bind(javax.naming.Name name, Object value) throws NamingException {
		if (name.isEmpty())
	    	throw new javax.naming.InvalidNameException("Can't bind empty name");

		// Uses the JNDI NamingManager for the tedious work of converting jndi instances into their "bindable states"
		Object o = javax.naming.spi.NamingManager.getStateToBind(value, name, this, environment);

		try {
			if( log.isDebugEnabled())
				log.debug("bind name=" + name + ", value=" + o);
			// A Referenceable is stored as its Reference. If getReference returns null, the object
			// itself is stored.
			if(o instanceof Referenceable) {
				Referenceable r = (Referenceable)o;
				Object ref = r.getReference();
				if( ref != null) {
					if( log.isDebugEnabled())
						log.debug("bind name=" + name + ", reference=" + ref);
					o = ref;
				} else {
					if( log.isDebugEnabled())
						log.debug("bind name=" + name + ", getReference() returned null, bindig " + o);
					}
				}
			// The manager throws NameAlreadyBoundException when the last component is already
			// bound.
			namingManager.bind(bucketID, name, o);
			}
		catch(RemoteException e) {
			javax.naming.CommunicationException ex = new javax.naming.CommunicationException(e.getMessage());
			ex.setRootCause(e);
			throw ex;
			}
		}

/** rebinds a name and an object (only for local context)
 * @param name
 * @param value
 * @exception NamingException
 */
	public void rebind(String name, Object value) throws NamingException {
		rebind(new javax.naming.CompositeName(name), value);
		}

/** rebinds a name and an object (only for local context)
 * @param name
 * @param value
 * @exception NamingException
 */
	public void rebind(javax.naming.Name name, Object value) throws NamingException {
		if (name.isEmpty())
	    	throw new javax.naming.InvalidNameException("Can't rebind empty name");

		// Uses the JNDI NamingManager for the tedious work of converting jndi instances into their "bindable states"
		Object o = javax.naming.spi.NamingManager.getStateToBind(value, name, this, environment);
		// Referenceable values are stored as their Reference, as in bind.
		if( o instanceof Referenceable)
			o = ((Referenceable)o).getReference();
		try {
			// This overwrites any existing binding under the last component.
			namingManager.rebind(bucketID, name, o);
			}
		catch(RemoteException e) {
			javax.naming.CommunicationException ex = new javax.naming.CommunicationException(e.getMessage());
			ex.setRootCause(e);
			throw ex;
			}
		}

/** unbinds a name from the NamingManager and thus the name space
 * @param name
 * @exception NamingException
 */
	public void unbind(String name) throws NamingException {
		unbind(new javax.naming.CompositeName(name));
		}

/** unbinds a name from the NamingManager and thus the name space
 * @param name
 * @exception NamingException
 */
	public void unbind(javax.naming.Name name) throws NamingException {
		if (name.isEmpty())
	    	throw new javax.naming.InvalidNameException("Can't unbind empty name");

		try {
			// Unbinding a name that is not bound returns quietly. If the bound value is a bucket,
			// the manager frees it and drops it from its factory.
			namingManager.removeBinding(bucketID, name);
			}
		catch(RemoteException e) {
			javax.naming.CommunicationException ex = new javax.naming.CommunicationException(e.getMessage());
			ex.setRootCause(e);
			throw ex;
			}
		}

/** Renames a name in the NamingManager and thus the name space
 * @param oldname
 * @param newname
 * @exception NamingException
 */
	public void rename(String oldname, String newname) throws NamingException {
		rename(new javax.naming.CompositeName(oldname), new javax.naming.CompositeName(newname));
		}

/** Renames a name in the NamingManager and thus the name space
 * @param oldname
 * @param newname
 * @exception NamingException
 */
	public void rename(javax.naming.Name oldname, javax.naming.Name newname) throws NamingException {
	    if (oldname == null || oldname.isEmpty())
	    	throw new javax.naming.InvalidNameException("Cannot rename empty name");
	    if (newname == null || newname.isEmpty())
	    	throw new javax.naming.InvalidNameException("Cannot rename to empty name");

		try {
			// The manager requires the old name to be bound and the new one to be free. Source and
			// target may sit in different buckets.
			namingManager.rename(bucketID, oldname, newname);
			}
		catch(RemoteException e) {
			javax.naming.CommunicationException ex = new javax.naming.CommunicationException(e.getMessage());
			ex.setRootCause(e);
			throw ex;
			}
		}

	public javax.naming.NamingEnumeration list(String name) throws NamingException {
		return list(new javax.naming.CompositeName(name));
		}

	public javax.naming.NamingEnumeration list(javax.naming.Name name) throws NamingException {
		if (!name.isEmpty())
			return ((Context)lookup(name)).list("");
		String[] names = null;
		try {
			names = namingManager.getNames(bucketID);
			}
		catch(RemoteException e) {
			javax.naming.CommunicationException ex = new javax.naming.CommunicationException(e.getMessage());
			ex.setRootCause(e);
			throw ex;
			}

		javax.naming.NameClassPair[] pairs = new javax.naming.NameClassPair[names.length];
		for(int i=0; i<names.length; i++) {
			// Each entry's class comes from a full lookup with factory resolution, so subcontexts
			// list as the context class. A single entry that fails to resolve fails the whole
			// listing.
			pairs[i] = new javax.naming.NameClassPair(names[i], lookup(names[i]).getClass().getName());
			}
		
		return new DefaultNamingEnumeration(pairs);
		}

	public javax.naming.NamingEnumeration listBindings(String name) throws NamingException {
		return listBindings(new javax.naming.CompositeName(name));
		}

	public javax.naming.NamingEnumeration listBindings(javax.naming.Name name) throws NamingException {
		if (!name.isEmpty())
			return ((Context)lookup(name)).listBindings("");
		String[] names = null;
		try {
			names = namingManager.getNames(bucketID);
			}
		catch(RemoteException e) {
			javax.naming.CommunicationException ex = new javax.naming.CommunicationException(e.getMessage());
			ex.setRootCause(e);
			throw ex;
			}
		javax.naming.Binding[] pairs = new javax.naming.Binding[names.length];
		for(int i=0; i<names.length; i++) {
			// Each value is resolved by lookup, so subcontexts appear as contexts and any lookup
			// failure aborts the listing.
			pairs[i] = new javax.naming.Binding(names[i], lookup(names[i]));
			}
		return new DefaultNamingEnumeration(pairs);
		}

/** Deletes last component in the supplied name, if the result is a naming bucket.
 */
	public void destroySubcontext(String name) throws NamingException {
		destroySubcontext(new javax.naming.CompositeName(name));
		}

/** Deletes last component in the supplied name, if the result is a naming bucket.
 */
	public void destroySubcontext(javax.naming.Name name) throws NamingException {
		try {
			// For an empty name the manager returns itself, which is not a bucket reference, so
			// this reports NotContextException.
			Object result = namingManager.lookup(bucketID, name);
			if( result == null )
				throw new javax.naming.NameNotFoundException(name.toString() + " not found");
			if( !(result instanceof NamingBucketRef))
				throw new javax.naming.NotContextException(name.toString() + " not a context");
			namingManager.removeBinding(bucketID, name);
			}
		catch(RemoteException e) {
			javax.naming.CommunicationException ex = new javax.naming.CommunicationException(e.getMessage());
			ex.setRootCause(e);
			throw ex;
			}
		}

/** creates a new Context
 * @param name
 * @return the new Context
 * @exception NamingException
 */
    public javax.naming.Context createSubcontext(String name) throws javax.naming.NamingException {
    	return createSubcontext(new javax.naming.CompositeName(name));
    	}

/** creates a new Context
 * @param name
 * @return the new Context
 * @exception NamingException
 */
	public javax.naming.Context createSubcontext(javax.naming.Name name) throws javax.naming.NamingException {
		if( log.isDebugEnabled())
			log.debug("createSubcontext: " + name);

		try {
			// Every component before the last must already be a bucket. If the last is bound to
			// anything, NameAlreadyBoundException is thrown.
			String newNBId = namingManager.createNamingBucket(bucketID, name);
			return newJndiContext(namingManager, newNBId, environment);
			}
		catch(RemoteException e) {
			javax.naming.CommunicationException ex = new javax.naming.CommunicationException(e.getMessage());
			ex.setRootCause(e);
			throw ex;
			}
		}

/** lookup by name. Same as lookup
 * @param name
 * @return the binding object for the name
 * @exception NamingException
 */
	public Object lookupLink(String name) throws NamingException {
		return lookupLink(new javax.naming.CompositeName(name));
		}

/** lookup by name. Same as lookup
 * @param name
 * @return the binding object for the name
 * @exception NamingException
 */
	public Object lookupLink(javax.naming.Name name) throws NamingException {
		// Links are followed here too, so the LinkRef itself is never returned.
		return lookup(name);
		}

/** This implementation looks up the supplied name only to check it, and
 * always returns the same NameParser, using '/' as separator.
 * @param name
 * @return a namespace specific NameParser
 * @exception NamingException
 */
	public javax.naming.NameParser getNameParser(String name) throws NamingException {
		return getNameParser(new javax.naming.CompositeName(name));
		}

/** This implementation looks up the supplied name only to check it, and
 * always returns the same NameParser, using '/' as separator.
 * @param name
 * @return a namespace specific NameParser
 * @exception NamingException
 */
	public javax.naming.NameParser getNameParser(javax.naming.Name name) throws javax.naming.NamingException {
		// Lookup errors propagate, which is the validation. A context produced by the lookup is
		// closed at once because only the parser is returned.
		Object o = lookup(name); //just to make sure syntax is OK
		if(o instanceof Context) ((Context)o).close();
		return nameParser;
		}

/** Composes the two names passed as implied by the assumed
 * NameParser spec, namely by just using '/' as separator.
 * @param name
 * @param prefix
 * @return the composed name
 * @exception NamingException
 */
	public String composeName(String name, String prefix) throws NamingException {
		javax.naming.Name result = composeName(nameParser.parse(name), nameParser.parse(prefix));
		return result.get(0);
		}

/** Composes the two names passed as implied by the assumed
 * NameParser spec, namely by just using '/' as separator.
 * @param name
 * @param prefix
 * @return the composed name
 * @exception NamingException
 */
	public Name composeName(Name name, Name prefix) throws NamingException {
		// Only non-composite names are accepted. The prefix is cloned so the caller's name is
		// unchanged. For example, prefix "a/b" with name "c" gives the one-component composite
		// "a/b/c".
		if((name instanceof  javax.naming.CompositeName)||(prefix instanceof  javax.naming.CompositeName))
			throw new javax.naming.OperationNotSupportedException("Do not support composing composite names");
		Name result = (Name)prefix.clone();
		result.addAll(name);
		return new javax.naming.CompositeName().add(result.toString());
		}

	public Object addToEnvironment(String propName, Object propValue) throws NamingException {
		// Creates the table on first use when the context was built without one. Returns the
		// previous value, or null.
		if(environment == null) environment = new Hashtable();
		return environment.put(propName, propValue);
		}

	public Object removeFromEnvironment(String propName) {
		if(environment == null)
			return null;
		return environment.remove(propName);
		}

	public Hashtable getEnvironment() {
		if(environment == null)
			return new Hashtable();
		// A copy is returned, so changes to it do not affect this context.
		return (Hashtable)environment.clone();
		}

/** Method that returns the full namespace name leading up to this point,
 * built from the names registered with the NamingManager for this bucket
 * and its parents, separated by '/'.
 * @return the name in the namespace
 * @exception NamingException
 */
	public String getNameInNamespace() throws NamingException{
		try {
			// Names run from the outermost bucket down to this one and are joined by '/'. For
			// example, {"x","y"} gives "x/y". A null array from the manager gives null.
			String[] names = namingManager.name(bucketID);
			if(names != null) {
				StringBuffer sb = new StringBuffer();
				for(int n=0; n<names.length; n++) {
					sb.append(names[n]);
					if( n < names.length-1)
						sb.append('/');
					}
				return sb.toString();
				}
			return null;
			}
		catch(RemoteException e) {
			javax.naming.CommunicationException ex = new javax.naming.CommunicationException(e.getMessage());
			ex.setRootCause(e);
			throw ex;
			}
		}

	/**
	 * After close, any operation that calls the manager fails, because the reference is gone.
	 */
	public void close() {
		bucketID = null;
		namingManager = null;
		}

	public String toString() {
		return super.toString() + ": bucketID=" + bucketID;
		}
	}
