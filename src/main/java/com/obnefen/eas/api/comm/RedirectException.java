package com.obnefen.eas.api.comm;

import java.rmi.NoSuchObjectException;
import java.rmi.Remote;

import javax.rmi.CORBA.Stub;
import javax.rmi.PortableRemoteObject;

/**
 * The server can notify the client-side that requests need to be 
 * redirected to another instance, by throwing a RedirectException.
 * The returned stub reference will henceforth be used at the client
 * side.
 *
 */
public class RedirectException extends Exception {
    public final Stub redirectTo;

    public RedirectException(Remote redirectTo) throws NoSuchObjectException {
        // toStub throws NoSuchObjectException for an unexported object. The cast fails with
        // ClassCastException unless the stub is a CORBA Stub.
        this.redirectTo = (Stub) PortableRemoteObject.toStub(redirectTo);
    }
}
