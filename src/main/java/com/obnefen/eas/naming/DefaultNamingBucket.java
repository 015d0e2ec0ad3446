/*
 * Keeps one naming bucket's bindings in an in-memory HashMap, locking on that map for every
 * access, together with its ID, its own name and a parent link that callers set and walk upward to
 * build a path.
 */
package com.obnefen.eas.naming;

/** This is the transient NamingBucket implementation. It keeps its
 * bindings in an in-memory map.
 */
	public class DefaultNamingBucket implements NamingBucket {

	protected String id;
	protected java.util.Map bindings;
	protected String name;
	protected NamingBucket parent;

	public DefaultNamingBucket(String id) {
		this.id = id;
		bindings = new java.util.HashMap();
		}

	public void setParent( NamingBucket nb) {
		parent = nb;
		}

	public NamingBucket getParent() {
		return parent;
		}

	public void setName( String name) {
		this.name = name;
		}

	public String getName() {
		return name;
		}

	/**
	 * Clears and drops the map, so any later call on this bucket fails with a
	 * NullPointerException; free must be the last call.
	 */
	public void free() {
		synchronized(bindings) {
			bindings.clear(); // make sure
			bindings = null;
			}
		}

	public String getID() {
		return id;
		}
			
	/**
	 * Overwrites silently; duplicate checks are the caller's job.
	 */
	public void bind(String name, Object value) {
		synchronized(bindings) {
			bindings.put(name, value);
			}
		}
		
	public void rebind(String name, Object value) {
		synchronized(bindings) {
			bindings.put(name, value);
			}
		}

	public Object get(String name) {
		synchronized(bindings) {
			return bindings.get(name);
			}
		}

	public Object remove(String name) {
		synchronized(bindings) {
			return bindings.remove(name);
			}
		}
		
	/**
	 * Copies the keys under the lock, giving a snapshot in map order.
	 */
	public String[] getNames() {
		String[] result;
		synchronized(bindings) {
			result = new String[bindings.size()];
			bindings.keySet().toArray(result);
			}
		return result;
		}
	}
