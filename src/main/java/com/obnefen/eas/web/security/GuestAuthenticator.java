/*
 * Authenticator for unsecured applications: the no-argument authenticate returns a fresh Subject
 * with no principals, and getAuthType reports "GUEST". The request-based authenticate throws
 * UnsupportedOperationException, so callers must use the no-argument form.
 */
package com.obnefen.eas.web.security;

import com.obnefen.eas.api.comm.Authenticator;
import com.obnefen.eas.api.metamodel.WebConApplication;

import javax.security.auth.Subject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Category;

/** 
 * Used as authenticator for applications that are not secured.
 */
public class GuestAuthenticator extends AbstractAuthenticator {
	
	static final Category log = Category.getInstance(GuestAuthenticator.class.getName());

	/** Returns a new, empty Subject */
	public Subject authenticate() {

		Subject subject = new Subject();
		

		return subject;
	}

	public String getAuthType() {
		return "GUEST";
	}

	public Authenticator.AuthenticationResult authenticate(final HttpServletRequest request, final HttpServletResponse response, WebConApplication webApplication, boolean authConstraintDefined) {
		throw new UnsupportedOperationException();
	}
	
}
