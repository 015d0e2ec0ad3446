package com.obnefen.eas.api.service;

import java.rmi.Remote;
import java.rmi.RemoteException;

import javax.security.auth.login.LoginException;

/**
 * Remote interface, so each method must declare RemoteException. DEFAULT_JNDI_NAME gives the
 * default lookup name.
 */
public interface AuthenticationService extends Remote {
	
	public static final String DEFAULT_JNDI_NAME = "obnefen.security.AuthenticationService";
	
	/**
	 * Attempts to login with the given username and password.
	 * @param username
	 * @param password
	 * @param realm
	 * @return true if the credentials were sufficient to authenticate the user.
	 */
	
	public boolean authenticate(String username, String password, String realm) throws RemoteException, LoginException;
}
