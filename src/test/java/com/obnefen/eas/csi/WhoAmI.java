package com.obnefen.eas.csi;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Remote interface of CSIv2Test's object: the name of the caller's subject.
 */
public interface WhoAmI extends Remote
{
    String whoami() throws RemoteException;
}
