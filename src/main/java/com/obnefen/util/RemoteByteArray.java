/*
 * RMI remote interface handing out byte arrays one getNext call at a time.
 */
package com.obnefen.util;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface RemoteByteArray extends Remote
{
	public byte[] getNext() throws RemoteException;
}
