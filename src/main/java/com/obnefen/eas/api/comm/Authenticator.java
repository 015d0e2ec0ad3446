package com.obnefen.eas.api.comm;

import com.obnefen.eas.api.metamodel.WebConApplication;

import javax.security.auth.Subject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Checks the credentials of a web request for the auth-method of a web application.
 */
public interface Authenticator
{
    /**
     * The outcome of authenticate(). status: 0 = refuse (401), 1 = authenticated, check the
     * roles, 2 = go on, 3 = serve replaceURI instead, 4 = redirect to redirectURI.
     */
    public static class AuthenticationResult
    {
        public int status;
        public Subject loginSubject;
        public String redirectURI;
        public String replaceURI;
    }

    /**
     * authConstraintExists tells whether the requested resource has an auth constraint.
     */
    AuthenticationResult authenticate(HttpServletRequest req, HttpServletResponse res,
                                      WebConApplication app, boolean authConstraintExists);

    String getAuthType();
}
