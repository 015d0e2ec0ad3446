/*
 * Authenticates a request from the client certificate chain that the servlet container exposes as
 * a request attribute. A missing chain gives status 0 or 2, depending on authConstraintDefined. A
 * certificate outside its validity period, or a first certificate whose subject DN has no "cn"
 * entry, sends 403 "authenticator.invalid" and status 0. On success the first certificate's
 * subject DN becomes the only principal of a new Subject. That Subject is stored in the session
 * under the same key as GSSAuthenticator.SUBJECT_ATTRIBUTE and returned with status 1 or 2.
 */
package com.obnefen.eas.web.security;

import com.obnefen.eas.api.comm.Authenticator;
import com.obnefen.eas.api.metamodel.WebConApplication;
import com.obnefen.eas.security.ssl.SSLUtil;

import java.io.IOException;
import java.security.Principal;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.Set;

import javax.security.auth.Subject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Category;

/**
 * 
 * SSLAuthenticator is the authenticator used to verify certificate based logins using SSL sockets.
 * 
 * 
 */
public final class SSLAuthenticator extends AbstractAuthenticator {
	
	
	static final Category log = Category.getInstance(SSLAuthenticator.class.getName());
	
	Subject loginSubject;

	public Authenticator.AuthenticationResult authenticate(HttpServletRequest request, HttpServletResponse response, WebConApplication webApplication, boolean authConstraintDefined) {
		Authenticator.AuthenticationResult result = new Authenticator.AuthenticationResult();

		if (log.isDebugEnabled()) {
			log.debug("Authenticating SSL request");
		}

		// The chain is read from the standard servlet attribute and is null when the connection
		// carried no client certificate.
		X509Certificate[] certs = (X509Certificate[]) request.getAttribute("javax.servlet.request.X509Certificate");

		if(certs==null || certs.length<1) {
			if (log.isDebugEnabled()) {
				log.debug("No certificates included with this request");
			}
			// A resource without an auth constraint is served to a client without a certificate.
			result.status = authConstraintDefined ? 0 : 2;
			return result;			
		}
		
		// Each certificate in the chain is checked only for its validity dates against the current
		// time; the first one outside its period ends the loop with a 403.
		for (int i = 0; i < certs.length; i++) {
			if (log.isDebugEnabled()) {
				log.debug("Checking validity for '" + certs[i].getSubjectDN().getName() + "'");
			}
			try {
				certs[i].checkValidity();			
			} catch(Exception e) {
				log.error("authenticate", e);
				try {
					response.sendError(HttpServletResponse.SC_FORBIDDEN, "authenticator.invalid");
				} catch (IOException ioe) {
					log.error("authenticate", ioe);
				}
				result.status = 0;
				return result;
			}
			
		}

		// The common name comes only from the first certificate and only decides whether to go on
		// and what to log; the stored principal is the full subject DN.
		Map m = SSLUtil.getSubjectDNMap(certs[0].getSubjectDN().getName());
		String username = (String)m.get("cn");
		if( log.isDebugEnabled() ) log.debug("Username = " + username);

		// If username is null we deny authentication
		if( username==null ) {
			try {
				response.sendError(HttpServletResponse.SC_FORBIDDEN, "authenticator.invalid");
			} catch (IOException ioe) {
				log.error("authenticate", ioe);
			}
			result.status = 0;
			return result;			
		}
		
		Subject subject = new Subject();
		Principal p = certs[0].getSubjectDN();
		subject.getPrincipals().add(p);
		
		if (log.isDebugEnabled()) {
			log.debug("Created subject & pricipals for " + username);
		}

		Set principals = subject.getPrincipals();
		
		if (principals.isEmpty()) {
			try {
				response.sendError(HttpServletResponse.SC_FORBIDDEN, "authenticator.invalid");
			} catch (IOException ioe) {
				log.error("authenticate", ioe);
			}
			result.status = 0;
			return result;			
		}
				
		if (log.isDebugEnabled()) {
			log.debug("Authentication succeeded for " + username);
		}

		// getSession(true) creates a session when none exists, so the Subject is available to
		// later requests in the same session.
		HttpSession session = request.getSession(true);

		session.setAttribute("OBNEFEN_AUTHENTICATION_SUBJECT", subject);

		result.loginSubject = subject;
		// A valid certificate still yields status 2 rather than 1 when the resource has no auth
		// constraint.
		result.status = authConstraintDefined?1:2;
		return result;
	}

	public String getRedirectURI() {
		return null;
	}

	public Subject getLoginSubject() {
		return loginSubject;
	}

	public String getAuthType() {
		return "CLIENT_CERT";
	}
	
}
