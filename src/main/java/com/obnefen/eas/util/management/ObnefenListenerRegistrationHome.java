package com.obnefen.eas.util.management;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/**
 * Home of the listener registration bean, bound in the management EJB's environment as
 * ejb/ObnefenListenerRegistration.
 */
public interface ObnefenListenerRegistrationHome extends EJBHome {

	public ObnefenListenerRegistration create() throws CreateException, RemoteException;
}
