package com.obnefen.eas.security.auth.module;

import com.obnefen.eas.security.EASPasswordCredential;

import java.util.Iterator;
import java.util.Set;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextOutputCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * Non-interactive handler: it answers callbacks from the principal name and credential set given
 * at construction instead of prompting anyone.
 */
public class EASBatchCallbackHandler implements CallbackHandler {

    String principalName;
    Set credentials;

    public EASBatchCallbackHandler(String principalName, Set credentials) {
        this.principalName = principalName;
        this.credentials = credentials;
    }

    /**
     * <p> Handles the callbacks without user interaction, using the principal
     * name and credentials given at construction.
     *
     * @param callbacks <code>Callback[]</code> with the information requested from us.
     * The implementation here handles <code>TextOutputCallback</code>, <code>NameCallback</code> and <code>PasswordCallback</code>.
     * @exception UnsupportedCallbackException if a <code>callback</code> is of any other type
     * @see javax.security.auth.callback.NameCallback
     * @see javax.security.auth.callback.PasswordCallback
     * @see javax.security.auth.callback.TextOutputCallback
     */
    public void handle(Callback callbacks[]) throws UnsupportedCallbackException {

        // Callbacks are handled in array order; the first unrecognised type throws, leaving later
        // callbacks unanswered while earlier ones keep the values already set.
        for (int i = 0; i < callbacks.length; i++) {
            if (callbacks[i] instanceof TextOutputCallback) {
                // Display messages
                TextOutputCallback toc = (TextOutputCallback) callbacks[i];
                // Messages go to standard output; an unknown message type is printed, not thrown.
                switch (toc.getMessageType()) {
                    case TextOutputCallback.INFORMATION:
                        System.out.println(toc.getMessage());
                        break;
                    case TextOutputCallback.ERROR:
                        System.out.println("ERROR: " + toc.getMessage());
                        break;
                    case TextOutputCallback.WARNING:
                        System.out.println("WARNING: " + toc.getMessage());
                        break;
                    default:
                        System.out.println("Unsupported message type: " + toc.getMessageType());
                }
            } else if (callbacks[i] instanceof NameCallback) {
                // supply the configured principal name
                NameCallback nc = (NameCallback) callbacks[i];
                // The name is passed through as given, so a null principalName reaches the caller
                // as null.
                nc.setName(principalName);
            } else if (callbacks[i] instanceof PasswordCallback) {
                // look through the given credentials
                PasswordCallback pc = (PasswordCallback) callbacks[i];
                // credentials may be null; the set is then skipped.
                if (credentials != null) {
                    Iterator itor = credentials.iterator();
                    while (itor.hasNext()) {
                        Object cred = itor.next();

                        boolean isPasswordCredential = (cred instanceof EASPasswordCredential);
                    }
                }
            } else {
                throw new UnsupportedCallbackException(
                        callbacks[i], "Unrecognized Callback");
            }
        }
    }
}
