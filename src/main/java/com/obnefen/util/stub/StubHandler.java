package com.obnefen.util.stub;

/**
 * An interface for creating <i>handlers</i> of stub method invocations.
 * Handlers are objects that get all invocations of a stubbed class. The method
 * <code>invoke()</code> of the handler object will be called for every
 * method invocation on the stubbed class.
 */
public interface StubHandler {

	/**
	 * The method that handles the actual invocations of all methods in
	 * a stubbed class.
	 */
	public Object invoke(Object thisObj, Object methodId, Object[] arguments)
		throws Throwable;

}
