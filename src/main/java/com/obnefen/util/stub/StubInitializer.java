package com.obnefen.util.stub;

/**
 * The superinterface for all interfaces that can be assumed to be implemented
 * by a stub. I.e. all the calls made to the stub will be redirected to the stub
 * handler.
 */
public interface StubInitializer {

	/**
	 * @return The stub handler registered with this object.
	 */
	public Object getStubHandler();
	
}
