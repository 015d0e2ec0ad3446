/*
 * Implements form login in three steps. A request whose URI ends in j_security_check logs in with
 * j_username and j_password, renews the session and stores the subject. It then asks for a
 * redirect to the saved original request or the context root, or to the error page on failure. Any
 * other constrained request passes if the session already holds a subject or if it targets the
 * login or error page. Otherwise the request is saved in the session and the login page replaces
 * it.
 */
package com.obnefen.eas.web.security;

import com.obnefen.eas.api.metamodel.WebApplication;
import com.obnefen.eas.api.metamodel.WebConApplication;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Category;

public class FormAuthenticator extends AbstractAuthenticator {
    final static Category log = Category.getInstance(FormAuthenticator.class.getName());

    final static String SUBJECT_ATTRIBUTE = "OBNEFEN_AUTHENTICATION_SUBJECT";

    public AuthenticationResult authenticate(HttpServletRequest req,
            HttpServletResponse res,
            WebConApplication app,
            boolean authConstraintExists) {
        if (log.isDebugEnabled()) {
            log.debug("authConstraintDefined: " + authConstraintExists);
        }

        AuthenticationResult result = new AuthenticationResult();

        String contextPath = req.getContextPath();
        String uri = req.getRequestURI();
        Subject subject = null;

        WebApplication webapp = (WebApplication) app;

        // Read before the branches, because both a failed submission and the pass-through check
        // use the error page.
        String errorPage = webapp.getFormErrorPage();

        // Check if this is an authentication form submission
        if (uri.startsWith(contextPath) && uri.endsWith("j_security_check")) {
            String username = req.getParameter("j_username");
            String passwd = req.getParameter("j_password");

            try {
                // Do actual login.
                subject = login(username, passwd);
            } catch (LoginException e) {
                if (log.isDebugEnabled()) {
                    log.debug("Login failed: ", e);
                }
                handleLoginException(req, res, e);
                // Redirect to error page

                result.redirectURI = contextPath + pagePath(errorPage);
                // A failed login is reported as status 4 with the error page as redirect target,
                // e.g. "/app" plus "/error.jsp".
                result.loginSubject = null;
                result.status = 4;
                return result;
            }

            // Save the subject in the session
            HttpSession session = renewSession(req, req.getSession(false));

            if (log.isDebugEnabled())
                log.debug("Saving subject in session " + session + ", attribute " + SUBJECT_ATTRIBUTE + ": " + subject);
            // The key is the same one checked below, so later requests in this session take the
            // status 1 path.
            session.setAttribute(SUBJECT_ATTRIBUTE, subject);

            // Redirect to the orignal request, if any
            if (session.getAttribute("j_security_check_request") != null) {
                SavedRequest sr = (SavedRequest) session.getAttribute("j_security_check_request");
                // The saved request is removed once used, so a second login in the session goes to
                // the context root.
                session.removeAttribute("j_security_check_request");
                if (sr.getQueryString() != null) {
                    // A saved "/app/orders" with query "id=7" redirects to "/app/orders?id=7"; the
                    // saved URI already includes the context path.
                    result.redirectURI = sr.getRequestURI() + "?" + sr.getQueryString();
                } else {
                    result.redirectURI = sr.getRequestURI();
                }
                result.loginSubject = subject;
                result.status = 4;
                return result;
            }
            result.redirectURI = contextPath + "/";
            result.loginSubject = subject;
            result.status = 4;
            return result;
        }

        // At this point, this is not a authentication form submission.
        // But, if no security constraint exists then we are done.
        if (!authConstraintExists) {
            // Checked only after the submission branch, so a j_security_check post works even
            // where no constraint applies.
            result.status = 2;
            return result;
        }

        // Check whether we have previously authenticated this session
        HttpSession session = req.getSession(false);
        if (session != null) {
            subject = (Subject) session.getAttribute(SUBJECT_ATTRIBUTE);
        }
        if (log.isDebugEnabled()) {
            log.debug("subject from session " + session + ", attribute " + SUBJECT_ATTRIBUTE + ": " + subject);
        }
        // A subject stored by an earlier login lets the request through as status 1.
        if (subject != null) {
            result.redirectURI = null;
            result.loginSubject = subject;
            result.status = 1;
            return result;
        }

        String loginPage = webapp.getFormLoginPage();
        // The URI *is* just an authentication form
        String loginPath = pagePath(loginPage);
        String errorPath = pagePath(errorPage);
        // With context "/app" and login page "login.jsp", "/app/login.jsp" passes unauthenticated,
        // which keeps the login form itself reachable.
        if (uri.equals(contextPath + loginPath) || uri.equals(contextPath + errorPath)) {
            // Let request proceed
            result.redirectURI = null;
            result.loginSubject = null;
            result.status = 2;
            return result;
        }

        // Present the user with a login form
        session = req.getSession();
        SavedRequest sr = new SavedRequest();
        sr.setRequestURI(uri);
        sr.setQueryString(req.getQueryString());
        session.setAttribute("j_security_check_request", sr);
        // Unlike the redirect targets, the replacement path has no context path: "/login.jsp", not
        // "/app/login.jsp".
        result.replaceURI = loginPath;
        result.loginSubject = null;
        result.status = 3;
        return result;
    }

    /** A form page of the deployment descriptor as a path in the context: with a leading "/". */
    private static String pagePath(String page) {
        // "login.jsp" becomes "/login.jsp"; "/login.jsp" is kept.
        return page.startsWith("/") ? page : "/" + page;
    }

    public String getAuthType() {
        return HttpServletRequest.FORM_AUTH;
    }

    /**
     * Holds the URI and query of a request interrupted by the login form, stored in the session
     * under j_security_check_request.
     */
    class SavedRequest {
        String requestURI;
        String queryString;

        public void setRequestURI(String uri) {
            requestURI = uri;
        }

        public void setQueryString(String queryString) {
            this.queryString = queryString;
        }

        public String getRequestURI() {
            return requestURI;
        }

        public String getQueryString() {
            return queryString;
        }
    }
}
