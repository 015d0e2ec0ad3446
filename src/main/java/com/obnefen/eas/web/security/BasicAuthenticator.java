package com.obnefen.eas.web.security;

import com.obnefen.eas.api.metamodel.WebApplication;
import com.obnefen.eas.api.metamodel.WebConApplication;
import com.obnefen.util.Base64;

import java.security.Principal;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Category;

public class BasicAuthenticator extends AbstractAuthenticator {
	final static Category log = Category
			.getInstance(BasicAuthenticator.class.getName());

	final static String SUBJECT_ATTRIBUTE = "OBNEFEN_AUTHENTICATION_SUBJECT";

	public AuthenticationResult authenticate(HttpServletRequest req,
			HttpServletResponse res, WebConApplication app,
			boolean authConstraintExists) {
		AuthenticationResult result = new AuthenticationResult();

		// Check if this session has already been authenticated
		HttpSession session = req.getSession(false);
		Subject subject = null;
		if (session != null) {
			subject = (Subject) session.getAttribute(SUBJECT_ATTRIBUTE);
		}

		result.loginSubject = subject;
		if (log.isDebugEnabled())
			log.debug("subject from session attr.: " + subject);
		// The default action should a request to an unprotected resource
		// proceed without authentication
		if (authConstraintExists) {
			result.status = 1;
		} else {
			result.status = 2;
		}

		// If already authenticated or no authentication is required then
		// don't check anything
		if (subject == null && authConstraintExists) {
			String authHeader = req.getHeader("Authorization");
			WebApplication webapp = (WebApplication) app;
			String realm = webapp.getRealmName();

			if (authHeader != null) {
				subject = authenticate(req, res, authHeader);
				if (subject != null) {
					// Save the user name and other things in the session
					Principal principal = subject.getPrincipals()
							.iterator().next();
					session = renewSession(req, session);

					session.setAttribute(SUBJECT_ATTRIBUTE, subject);
					result.loginSubject = subject;
					result.status = 1;
					return result;
				}
			}

			if (realm == null) {
				// If there is no authentication realm defined for the
				// application, use the name of the server host and the port
				// number
				realm = req.getServerName() + ":" + req.getServerPort();
			}

			// Send a challenge
			res.setHeader("WWW-Authenticate", "Basic realm=\"" + realm + "\"");
			res.setStatus(HttpServletResponse.SC_UNAUTHORIZED);

			result.loginSubject = null;
			result.status = 0;
		}

		return result;
	}

	private Subject authenticate(HttpServletRequest req,
			HttpServletResponse res, String authorization) {
		if (!authorization.startsWith("Basic ")) {
			return null;
		}

		authorization = authorization.substring(6).trim();
		String tmp = new String(Base64.decode(authorization.getBytes()));

		// Extract username and password
		int colonIndex = tmp.indexOf(':');
		if (colonIndex < 0) {
			return null;
		}

		String name = tmp.substring(0, colonIndex).trim();
		String passwd = tmp.substring(colonIndex + 1);

		// Authenticate against the security realm
		Subject subject = null;
		try {
			subject = login(name, passwd);
		} catch (LoginException e) {
			if (log.isDebugEnabled())
				log.debug("Login failed", e);
			handleLoginException(req, res, e);
		}

		return subject;
	}

	public String getAuthType() {
		return HttpServletRequest.BASIC_AUTH;
	}
}
