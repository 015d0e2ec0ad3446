/*
 * Resolves names against a tree of buckets: each operation starts at a bucket ID, walks all
 * components but the last through nested buckets with getBucket, then reads, writes or removes the
 * last component in the bucket it reached. Sub-buckets are stored as ordinary values in their
 * parent's bindings, but lookup hands out only a NamingBucketRef carrying the ID. Every bucket is
 * reached through the single factory, which also assigns IDs.
 */
package com.obnefen.eas.naming;

import java.util.ArrayList;

import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

import org.apache.log4j.Category;

/** Naming manager that keeps its naming buckets in a single
 * NamingBucketFactory and resolves names through them.
 */

public class DefaultNamingManager implements NamingManager {

	private static final Category log = Category.getInstance(DefaultNamingManager.class.getName());

	protected NamingBucketFactory bucketFactory;
	
	public DefaultNamingManager() throws NamingException {
		// Going through getNamingBucketFactory installs the default transient factory when none is
		// set, so the factory is fixed from construction on.
		getNamingBucketFactory().createNamingBucket(null, ""); // Create the root bucket
		}

	/**
	 * Only the first assignment is kept; any later one throws IllegalStateException.
	 */
	public void setNamingBucketFactory(NamingBucketFactory nbf) {
		if(bucketFactory == null)
			bucketFactory = nbf;
		else
			throw new IllegalStateException("NamingBucketFactory already assigned");
		}

	protected NamingBucketFactory getNamingBucketFactory() {
		if(bucketFactory == null) {
			setNamingBucketFactory(new DefaultTransientBucketFactory());
			}
		return bucketFactory;
		}

/** Looks up the bucket with the given ID in the bucket factory.
 */
	protected NamingBucket getBucket(String nbID) throws NamingException {
		return getNamingBucketFactory().lookupNamingBucket(nbID);
		}

	/**
	 * Walks the components from the bucket nbID and stops at the first one whose value is missing
	 * or not a bucket. For a/b/c where b holds a plain value, n stops at 1 and the message reads
	 * "a/b not a context; while parsing a/b/c". An empty name returns the start bucket.
	 */
	protected NamingBucket getBucket(String nbID, Name name) throws NamingException {
		NamingBucket nb = getBucket(nbID);

		int len = name.size();
		int n;
		for(n=0; n<len; n++) {
			Object o = nb.get(name.get(n));
			if( o != null && o instanceof NamingBucket)
				nb = (NamingBucket)o;
			else
				break;
			}
			
		if( n < len) {
			StringBuffer sb = new StringBuffer();
			int m = 0;
			while(m <= n) {
				sb.append(name.get(m));
				if ( m++ < n)
					sb.append("/");
				}
			sb.append(" not a context; while parsing ");
			sb.append(name.toString());
			throw new InvalidNameException(sb.toString());
			}
		return nb;
		}

	public String createNamingBucket(String parentId, Name name) throws NamingException {
		if (name == null || name.isEmpty())
			throw new InvalidNameException("Empty name");
		NamingBucket nb = null;
		if (name.size() > 1) {
			nb = getBucket(parentId, name.getPrefix(name.size() - 1));
		} else {
			nb = getBucket(parentId);
		}
 		String _name = name.get(name.size()-1);
 		// Any existing value, bucket or not, blocks creation with NameAlreadyBoundException.
 		if ( nb.get(_name) == null) {
 			NamingBucket newNB = bucketFactory.createNamingBucket(nb, _name);
			nb.bind(_name, newNB);
			return newNB.getID();
		} else {
			throw new NameAlreadyBoundException(name.toString() + " already bound");
		}
	}

	public void bind(String nbID, Name name, Object value) throws NamingException {
		if (name == null || name.isEmpty())
			throw new InvalidNameException("Empty name");
		NamingBucket nb = null;
		if (name.size() == 1) {
			nb = getBucket(nbID);
		} else {
			nb = getBucket(nbID, name.getPrefix(name.size() - 1));
		}
		String _name = name.get(name.size()-1);
		// Unlike rebind, an existing value is refused rather than overwritten.
		if ( nb.get(_name) == null) {
			nb.bind(_name, value);
		} else {
			throw new NameAlreadyBoundException(name.toString());
		}
	}
		
	public void rebind(String nbId, Name name, Object value) throws NamingException {
		if (name == null || name.isEmpty())
			throw new InvalidNameException("Empty name");
		NamingBucket nb = null;
		if (name.size() == 1) {
			nb = getBucket(nbId);
		} else {
			nb = getBucket(nbId, name.getPrefix(name.size() - 1));
		}
		nb.bind(name.get(name.size()-1), value);
	}
			
	public Object removeBinding(String nbID, Name name) throws NamingException {
		if (name == null || name.isEmpty())
			throw new InvalidNameException("Empty name");
		NamingBucket nb = null;
		if (name.size() == 1) {
			nb = getBucket(nbID);
		} else {
			nb = getBucket(nbID, name.getPrefix(name.size() - 1));
		}
		Object result = nb.remove(name.get(name.size()-1));
		// A removed sub-bucket has its map freed and is dropped from the factory, so its ID no
		// longer resolves.
		if (result instanceof NamingBucket) {
			NamingBucket nbr = (NamingBucket)result;
			nbr.free();
			getNamingBucketFactory().remove(nbr.getID());
		}
		return result;
	}
		
	public void rename(String nbID, Name oldname, Name newname) throws NamingException {
		NamingBucket oldnb = null;
		NamingBucket newnb = null;
		if(oldname.size() == 1) {
			oldnb = getBucket(nbID);
		} else {
			oldnb = getBucket(nbID, oldname.getPrefix(oldname.size() - 1));
		}
		if(newname.size() == 1) {
			newnb = getBucket(nbID);
		} else {
			newnb = getBucket(nbID, newname.getPrefix(newname.size() - 1));
		}
		String _oldname = oldname.get(oldname.size()-1);
		String _newname = newname.get(newname.size()-1);

		// Both checks run before anything changes, so a failed rename leaves both buckets
		// untouched.
		Object value = oldnb.get(_oldname);
		if ( value == null) {
			throw new NameNotFoundException(oldname.toString() + " not found");
		}
		if (newnb.get(_newname) != null) {
			throw new NameAlreadyBoundException(newname.toString() + " already bound");
		}
			
		oldnb.remove(_oldname);
		newnb.bind(_newname, value);

		// The moved bucket's parent and name are updated so that name() reports its new path.
		if (value instanceof NamingBucket) {
			NamingBucket vnb = (NamingBucket)value;
			vnb.setParent(newnb);
			vnb.setName(_newname);
		}
	}

	public Object lookup(String nbID, Name name) throws NamingException {
		if( log.isDebugEnabled())
			log.debug("lookup nbID="+nbID+", name="+name);
		// An empty name yields the manager itself, not a bucket.
		if ( name == null || name.isEmpty()) {
			return this;
		}
		NamingBucket nb = null;
		if( name.size() == 1)
			nb = getBucket(nbID);
		else
			nb = getBucket(nbID, name.getPrefix(name.size() - 1));

		Object result = nb.get(name.get(name.size()-1));
		// DefaultJndiContext turns this reference into a new context for that bucket ID.
		if( result instanceof NamingBucket)
			result = new NamingBucketRef(((NamingBucket)result).getID());
		return result;
	}

	/**
	 * Climbs parent links, inserting each name at the front, so the array runs from the topmost
	 * bucket down to nbID; a bucket b under a under the root yields the root's name, then a, then
	 * b.
	 */
	public String[] name(String nbID) throws NamingException {
		NamingBucket current = getBucket(nbID);
        ArrayList al = new ArrayList();
        while(current != null) {
           	al.add(0, current.getName());
            current = current.getParent();
        }

        String[] result = new String[al.size()];
        al.toArray(result);
        return result;
	}

	public String[] getBindingNames(String nbID, Name name) throws NamingException {
		return null;
	}

	public String[] getNames(String nbID) throws NamingException {
		NamingBucket nb = getBucket(nbID);
		return nb.getNames();
	}
}
