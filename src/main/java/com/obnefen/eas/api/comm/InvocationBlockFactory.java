package com.obnefen.eas.api.comm;

import java.lang.reflect.Method;

/**
 * Factory for creating an EJB container specific implementation
 * of the InvocationBlock interface.
 *
 */
public interface InvocationBlockFactory {

    /**
     * Returns an EJB container ClassLoader suitable for instantiating
     * container artifacts like home and remote stub implementations.
     *
     */
    public ClassLoader getClassLoader();


    /**
     * Maps a method of the given interface to a selector object. The Object return type leaves its
     * form to the container implementation.
     */
    public Object getSelector(Class interfaceClass, Method method);

    /**
     * Create an EJB container specific implementation of the
     * InvocationBlock interface.
     *
     * @param instanceID The ejb instance id
     * @param bean       The ejb instance
     * @return an invocation block
     */
    public InvocationBlock createInvocationBlock(ObjectID instanceID, Object bean);

    /**
     * Tests whether an invocation on the given instance requires a transaction.
     *
     * @param instanceID The ejb instance id
     * @param bean       the bean instance
     * @return true if a transaction is required
     * @throws NoSuchMethodException
     */
    public boolean requiresTransaction(ObjectID instanceID, Object bean) throws NoSuchMethodException;


    /**
     * Called by the object adapter before an invocation.
     *
     * @param instanceID the ejb instance id.
     * @throws RedirectException if the request must be redirected to another instance.
     * @return returns the instance ID to invoke.
     */
    public ObjectID preinvoke(ObjectID instanceID) throws RedirectException;
}
