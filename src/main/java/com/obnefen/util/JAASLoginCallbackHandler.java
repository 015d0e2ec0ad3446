/*
 * Both credentials are stored once by the constructor and handle only reads them, so one instance
 * can answer repeated login attempts with the same name and password.
 */
package com.obnefen.util;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * Answers a JAAS login module with a name and password known in advance, for logins made by the
 * server on a client's behalf.
 */
public class JAASLoginCallbackHandler implements CallbackHandler
{
    private final String name;
    private final String password;

    public JAASLoginCallbackHandler(String name, String password)
    {
        this.name = name;
        this.password = password;
    }

    public void handle(Callback[] callbacks)
        throws IOException, UnsupportedCallbackException
    {
        for (int i = 0; i < callbacks.length; i++)
        {
            // Callbacks are answered in array order; the first one that is neither a name nor a
            // password callback throws, and those after it stay unfilled. A null password is
            // passed on as null; otherwise toCharArray gives a fresh array each time.
            if (callbacks[i] instanceof NameCallback)
                ((NameCallback) callbacks[i]).setName(name);
            else if (callbacks[i] instanceof PasswordCallback)
                ((PasswordCallback) callbacks[i]).setPassword(
                        password == null ? null : password.toCharArray());
            else
                throw new UnsupportedCallbackException(callbacks[i]);
        }
    }
}
