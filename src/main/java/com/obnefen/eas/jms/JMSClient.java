/*
 * A remote RMI callback that receives a batch of wire messages in one call.
 */
package com.obnefen.eas.jms;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface JMSClient extends Remote
{
  void deliver(JMSWireMessage[] jmswm)
    throws RemoteException;
}
