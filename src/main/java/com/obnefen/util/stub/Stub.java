package com.obnefen.util.stub;

/**
 * All stub objects must implement this interface.
 */
public interface Stub {
	/**
	 * Implicitly static final. It has zero length, so every stub can share it.
	 */
	public Object[] noarg = new Object[]{};

	/**
	 * @return The stub handler registered with this object.
	 */
	public Object ____getObnefenStubHandler();
}
