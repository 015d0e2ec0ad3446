package com.obnefen.eas.api.comm;

import com.obnefen.eas.api.metamodel.EjbComponent;
import com.obnefen.eas.api.metamodel.IORSecurityConfig;
import com.obnefen.eas.api.rmi.PortableRemoteObjectState;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Interface for protocol specific object adapters. The interface provides
 * procol neutral operations, like job control, and a factory method for
 * creating protocol specific stub objects.
 *
 */
public interface ObjectAdapter {
    /**
     * State of the remote object layer behind this adapter.
     */
    PortableRemoteObjectState getState();

    /**
     * Factory this adapter uses to obtain invocation blocks for incoming requests.
     */
    void setInvocationBlockFactory(InvocationBlockFactory factory);

    /**
     * Factory method for creating protocol-specific stubs. The stub is
     * representing the remote interface of a component instance.
     *
     * @param instanceID the instance ID
     * @param iface      the remote interface class
     */
    public Remote createStub(ObjectID instanceID, Class iface)
            throws RemoteException;


    /**
     * Like createStub(ObjectID, Class), but with the security configuration to apply to the stub's
     * object reference.
     */
    public Remote createStub(ObjectID instanceID, Class iface, IORSecurityConfig sec_config)
            throws RemoteException;

    /**
     * Like createStub(ObjectID, Class), but given the component's metamodel description.
     */
    public Remote createStub(ObjectID instanceID, Class iface, EjbComponent bi)
            throws RemoteException;


    /**
     * Factory method for creating protocol-specific cluster single-point-of-contact stubs.
     * The stub is representing the remote interface of a component instance.
     *
     * @param peers     the peers in the cluster
     * @param selectors the selectors
     */
    public Remote createClusterStub(Remote peers[], String selectors);

    /**
     * Factory method for creating protocol-specific cluster instance stubs.
     *
     * @param single_point_of_contact the cluster single point of contact cluster stub
     * @param peers                   the peers stub for the actual instance
     */
    public Remote createClusterInstanceStub(Remote single_point_of_contact, Remote peers);

    /**
     * Factory method for creating protocol-specific stubs.
     *
     * @param stub the binding information describing the stub
     */
    public Remote createStub(Remote stub)
            throws RemoteException;

    /**
     * Suspend the object adapter. The operation stops the transport layer from accepting
     * new connections but not from receiving requests over existing connections.
     */
    public void suspend();

    /**
     * Resume the object adapter. The operation resumes activity removed by the suspend
     * operation. In short the object adapter can receive new connections and requests.
     */
    public void resume();

    /**
     * Shutdown the adapter. Complete resources shutdown of the adapter is performed.
     * When the call finishes the adapter has disposed off all managed resources.
     */
    public void shutdown();
}
