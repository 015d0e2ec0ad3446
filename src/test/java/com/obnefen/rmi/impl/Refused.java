package com.obnefen.rmi.impl;

import java.rmi.RemoteException;

/**
 * The RemoteException subclass Greeter.refuse throws.
 */
public class Refused extends RemoteException
{
    public Refused(String reason)
    {
        super(reason);
    }
}
