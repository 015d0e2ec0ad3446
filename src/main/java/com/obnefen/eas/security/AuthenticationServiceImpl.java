package com.obnefen.eas.security;

import com.obnefen.eas.api.service.AuthenticationService;

import java.rmi.RemoteException;

import javax.security.auth.login.LoginException;

/**
 * The server side of the remote AuthenticationService that KernelEASRemoteLoginModule (the
 * EASCLIENT login) calls through AuthenticationServiceProxy with (realm, user, password). The
 * Security kernlet binds it at AuthenticationService.DEFAULT_JNDI_NAME.
 */
public class AuthenticationServiceImpl implements AuthenticationService {

    /**
     * True if the realm (the default realm when null) accepts the password; a wrong password or
     * unknown user gives false.
     */
    public boolean authenticate(String realm, String user, String password) throws RemoteException, LoginException {
        try {
            SecurityContext.login(user, realm, password, false);
            return true;
        } catch (javax.security.auth.login.FailedLoginException e) {
            return false;
        }
    }
}
