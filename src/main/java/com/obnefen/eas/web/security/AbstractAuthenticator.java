/*
 * Shared base of the web authenticators. It keeps the SecurityService used as the realm and turns
 * a user name and password into a JAAS Subject through SecurityContext.login with that realm's
 * name. It also renews the HTTP session around a successful login. Subclasses supply authenticate
 * and getAuthType and may override the failure hook.
 */
package com.obnefen.eas.web.security;

import com.obnefen.eas.api.comm.Authenticator;
import com.obnefen.eas.api.metamodel.WebConApplication;
import com.obnefen.eas.api.service.SecurityService;
import com.obnefen.eas.security.SecurityContext;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Category;

abstract public class AbstractAuthenticator implements Authenticator
{
    final static Category log = Category.getInstance(AbstractAuthenticator.class.getName());

    /**
     * Session attribute key for the logged-in Subject; the subclasses declare the same value, so a
     * subject saved by one authenticator is found under this key by the others.
     */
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

    /**
     * The realm must be set through setSecurityRealm before any login, since its name is read
     * here.
     */
    protected Subject login(String username, String password) throws LoginException
    {
        String realmName = securityRealm.getName();
        return SecurityContext.login(username, realmName, password, false);
    }

    /**
     * A login gets a new session, so an id known before the login is not logged in; the
     * attributes of the old session move to the new one.
     */
    protected static HttpSession renewSession(HttpServletRequest req, HttpSession session)
    {
        // Attributes are copied out before invalidation, because an invalidated session can no
        // longer be read; with a null session nothing is copied and the request simply supplies a
        // session.
        Map attributes = new HashMap();
        if (session != null)
        {
            for (Enumeration names = session.getAttributeNames(); names.hasMoreElements();)
            {
                String name = (String) names.nextElement();
                attributes.put(name, session.getAttribute(name));
            }
            session.invalidate();
        }
        // Because the old session was invalidated, this creates a session with a fresh id, which
        // then receives the copied attributes.
        session = req.getSession(true);
        for (Iterator i = attributes.entrySet().iterator(); i.hasNext();)
        {
            Map.Entry entry = (Map.Entry) i.next();
            session.setAttribute((String) entry.getKey(), entry.getValue());
        }
        return session;
    }

    /**
     * Called by subclasses after a failed login; the default does nothing.
     */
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
