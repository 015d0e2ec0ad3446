package com.obnefen.eas.web.security;

import com.obnefen.eas.api.comm.Authenticator;
import com.obnefen.eas.api.metamodel.WebConApplication;
import com.obnefen.eas.api.service.SecurityService;
import com.obnefen.eas.security.SecurityContext;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Category;

abstract public class AbstractAuthenticator implements Authenticator
{
    final static Category log = Category.getInstance(AbstractAuthenticator.class.getName());

    final static String SUBJECT_ATTRIBUTE = "OBNEFEN_AUTHENTICATION_SUBJECT";

    protected SecurityService securityRealm;

    public void setSecurityRealm(SecurityService realm)
    {
        securityRealm = realm;
    }

    public SecurityService getSecurityRealm()
    {
        return securityRealm;
    }

    protected Subject login(String username, String password) throws LoginException
    {
        String realmName = securityRealm.getName();
        return SecurityContext.login(username, realmName, password, false);
    }

    protected void handleLoginException(HttpServletRequest req, HttpServletResponse res,
					LoginException e)
    {
        // Do nothing
    }

    public abstract Authenticator.AuthenticationResult authenticate(HttpServletRequest req,
						       HttpServletResponse res,
						       WebConApplication app,
						       boolean authConstraintExists);
    
    public abstract String getAuthType();
}
