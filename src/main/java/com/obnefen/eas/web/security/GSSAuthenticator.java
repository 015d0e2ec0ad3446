/*
 * Runs HTTP Negotiate authentication for a web application and reports the outcome through an
 * AuthenticationResult status. Requests with no auth constraint get status 2, and a Subject
 * already in the session under SUBJECT_ATTRIBUTE gives status 1. Otherwise the Base64 token from
 * the Authorization header is walked as DER to find the inner mechanism token. That token is
 * passed to accept under a Subject from the JAAS login entry "KerberizedService", and accept
 * checks it against a service name built from the request host. The static initializer fills in
 * unset realm and KDC system properties and builds the OIDs that parsing and accept compare
 * against. Any path that does not return early ends with a 401 Negotiate challenge and status 0.
 */
package com.obnefen.eas.web.security;

import com.sun.security.auth.callback.TextCallbackHandler;
import com.obnefen.eas.api.comm.Authenticator;
import com.obnefen.eas.api.metamodel.WebConApplication;
import com.obnefen.jaxrpc.util.Base64;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import javax.security.auth.Subject;
import javax.security.auth.login.AccountExpiredException;
import javax.security.auth.login.CredentialExpiredException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Category;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

import sun.security.util.DerInputStream;
import sun.security.util.DerValue;
import sun.security.util.ObjectIdentifier;

/**
 * Performs authentication with a GSS token (commonly a Kerberos Ticket) 
 * transmitted using the HTTP <code>Authorization</code> header (and "Negotiate"
 * authentication scheme according to http://tools.ietf.org/wg/http/draft-ietf-httpauth-negotiate/)
 * and using the GSSAPI (Java mappings).
 * <br/>
 * This class does not perform any authorization, and thus does not seek to match 
 * users to any internal or external roles.
 */
public class GSSAuthenticator extends AbstractAuthenticator {

	static final Category log = Category.getInstance(GSSAuthenticator.class
			.getName());

	static final String SUBJECT_ATTRIBUTE = "OBNEFEN_AUTHENTICATION_SUBJECT";

	static final String GSS_AUTH = "GSS";

	static final byte TAG_MECH_TYPE_LIST = (byte) 0xa0;

	static final byte TAG_REQ_FLAGS = (byte) 0xa1;

	static final byte TAG_MECH_TOKEN = (byte) 0xa2;

	static final byte TAG_MECH_LIST_MIC = (byte) 0xa3;

	/**
	 * The Oid fields are for GSSManager calls, and the ObjectIdentifier fields for comparing OIDs
	 * read by the DER parser; all stay null if the static block's parsing fails.
	 */
	static Oid KERB5_MECH_OID;

	static ObjectIdentifier KERB5_MECH_OBJECTID;
	
	static Oid MS_KERB5_MECH_OID;
	
	static ObjectIdentifier MS_KERB5_MECH_OBJECTID;

	static Oid KERB5_PRINCIPAL_NAME_TYPE;

	static {
		// A configured realm is left as it is; otherwise the realm is the local host's canonical
		// name upper-cased, host label included, and if resolution fails the property stays unset
		// and only an error is logged.
		if (System.getProperty("java.security.krb5.realm") == null) {
			try {
				String fqdn = InetAddress.getLocalHost()
						.getCanonicalHostName();
				String realm = fqdn.toUpperCase();
				System.setProperty("java.security.krb5.realm", realm);
				if (log.isDebugEnabled()) {
					log
							.debug("Kerberos realm name determined from FQDN of local host: "
									+ realm);
				}
			} catch (UnknownHostException ex) {
				log.error("Exception trying to autodetect kerberos realm", ex);
			}
		}
		// Like the realm, the KDC is only set when none is configured at startup.
		if (System.getProperty("java.security.krb5.kdc") == null) {
			System.setProperty("java.security.krb5.kdc", "kdc1.corp-ad.example:88");
		}
		
		// A failure here is only logged, leaving the affected fields null for the comparisons and
		// GSS calls that use them.
		try {
			KERB5_MECH_OID = new Oid("1.2.840.113554.1.2.2");
			KERB5_MECH_OBJECTID = ObjectIdentifier.of("1.2.840.113554.1.2.2");
			MS_KERB5_MECH_OID = new Oid("1.2.840.48018.1.2.2");
			MS_KERB5_MECH_OBJECTID = ObjectIdentifier.of("1.2.840.48018.1.2.2");
			
			KERB5_PRINCIPAL_NAME_TYPE = new Oid("1.2.840.113554.1.2.2.1");
		} catch (Exception ex) {
			log.error("Initialization error", ex);
		}
	}

	/**
	 * Performs GSS/Kerberos authentication using a service ticket submitted in
	 * the HTTP 'Authorization' header. Unless the request is already
	 * authenticated, a "Negotiate" challenge is sent back.
	 */
	public Authenticator.AuthenticationResult authenticate(HttpServletRequest request, HttpServletResponse response, WebConApplication webApplication, boolean authConstraintDefined) {
		Authenticator.AuthenticationResult result = new Authenticator.AuthenticationResult();

		if (authConstraintDefined == false) {
			result.status = 2; 
			return result;
		}
		
		// getSession(false) avoids creating a session for a request that has none; the Subject is
		// only read here, never stored.
		HttpSession session = request.getSession(false);
		Subject subject = null;
		if (session != null) {
			subject = (Subject)session.getAttribute(SUBJECT_ATTRIBUTE);
		}
		if(log.isDebugEnabled()){
			log.debug("subject from session attr.: " + subject);
		}
		if (subject != null) {
			result.loginSubject = subject;
			result.status = 1; 
			return result;
		}

		String authHeader = request.getHeader("Authorization");
		if (authHeader != null) {
			// Only the "Negotiate" scheme is accepted
			int sp = authHeader.indexOf(' ');
			// A header without a space, or with any other scheme, returns null instead of a result
			// and sends no challenge.
			if (sp == -1 || !authHeader.substring(0, sp).equals("Negotiate")) {
				return null;
			}

			// authHeader looks like: "Authorization: Negotiate
			// YII...RS0KMjA="
			byte[] token = Base64.base64ToByteArray(authHeader
					.substring(sp + 1));
			// A payload starting with the ASCII bytes NTLM is an NTLM message rather than a DER
			// token; the result goes back with its status unchanged and no challenge header.
			if (token.length > 4 && token[0] == 'N' && token[1] == 'T'
					&& token[2] == 'L' && token[3] == 'M') {
				log.error("Browser only sent NTLM token!");
				return result;
			}

			int innerContextTokenOffset = 0;
			int innerContextTokenLength = 0;

			try {
				// Descends the outer wrapper: reads the first value, reads past its OID, enters
				// the next value and takes its elements, whose context tags are the TAG_
				// constants.
				DerInputStream derInput = new DerInputStream(token);
				DerValue derValue = derInput.getDerValue();
				derValue.getTag();
				derInput = derValue.getData();
				derInput.getOID();
				derValue = derInput.getDerValue();
				derInput = derValue.getData();
				DerValue[] derValues = derInput.getSequence(4);

				boolean firstMechIsKerberos = false;

				for (int i = 0; i < derValues.length; i++) {
					derInput = derValues[i].getData();

					switch (derValues[i].getTag()) {
					case TAG_MECH_TYPE_LIST:
						DerValue[] typeOIDS = derInput.getSequence(5);
						for (int s = 0; s < typeOIDS.length; s++) {
							ObjectIdentifier mechOID = typeOIDS[s].getOID();
							System.out.println("mech oid: " + mechOID);
							// Only the first listed mechanism counts; a matching OID later in the
							// list leaves firstMechIsKerberos false.
							if ((mechOID.equals(KERB5_MECH_OBJECTID) || mechOID.equals(MS_KERB5_MECH_OBJECTID)) && s == 0) {
								firstMechIsKerberos = true;
							}
						}
						break;
					case TAG_MECH_TOKEN:
						// The flag is set while iterating, so this relies on the mechanism list
						// element coming before the token element.
						if (firstMechIsKerberos == true) {
							DerValue innerContextToken = derInput
									.getDerValue();
							// The offset counts back from the end of the whole header token: with
							// a 1200-byte token and 1100 bytes of inner content, accept gets bytes
							// 100 to 1199.
							innerContextTokenLength = innerContextToken.getData().available();
							innerContextTokenOffset = token.length
									- innerContextTokenLength;
						}
						break;
					case TAG_MECH_LIST_MIC:
						break;
					case TAG_REQ_FLAGS:
						break;
					default:
						log.error("Unexpected tag: " + derValues[i].getTag());
					}
					
					System.out.println(derValues[i]);
				}

			} catch (IOException ex) {
				// If no length was found before the decoding error, it stays 0, the login is
				// skipped and the challenge follows.
				log.error("Exception decoding SPNEGO", ex);
			}
			
				// A zero length means no usable mechanism token was found, so control goes
				// straight to the challenge.
				if (innerContextTokenLength > 0) {
					LoginContext lc = null;
					try {
						lc = new LoginContext(
								"KerberizedService", new TextCallbackHandler());
					} catch (Exception e) {
						log.error("Cannot create LoginContext", e);
					}

					// Final copies let the anonymous action read these values.
					final int innerContextTokenLength_copy = innerContextTokenLength;
					final int innerContextTokenOffset_copy = innerContextTokenOffset;
					try {
						// The JAAS login supplies the Subject whose credentials the GSS acceptor
						// runs under inside doAsPrivileged, with a null access control context.
						lc.login();

						subject = (Subject) Subject.doAsPrivileged(lc
								.getSubject(), new PrivilegedExceptionAction() {
							public Object run() throws Exception {
								return accept(token,
										innerContextTokenOffset_copy,
										innerContextTokenLength_copy,
										request.getServerName(), result);
							}
						}, null);
					} catch (AccountExpiredException aee) {
						log
								.error(
										"Your account has expired.  Please notify your administrator.",
										aee);
					} catch (CredentialExpiredException cee) {
						log.error("Your credentials have expired.", cee);
					} catch (FailedLoginException fle) {
						log.error("Authentication Failed", fle);
					} catch (PrivilegedActionException e) {
						// Exceptions thrown by accept arrive wrapped, so the cause is logged;
						// every failure in this block only logs and falls through to the
						// challenge.
						Throwable cause = e.getCause();
						log.error("Exception accepting context", cause);
					} catch (Exception e) {
						log.error("Unexpected Exception - unable to continue",
								e);
					}
				}
			
		}

		// Reached when no header was sent, no mechanism token was found, or the login and
		// acceptance path has finished, so each of these ends with a 401 Negotiate challenge.
		response.setHeader("WWW-Authenticate", "Negotiate");
		response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);

		result.loginSubject = null;
		result.status = 0;
		return result;
	}

	/**
	 * Accepts the token slice as the service HTTP/ plus the canonical name of hostname, and sets
	 * result.status to 1 only when a single acceptSecContext call establishes the context; it
	 * always returns null.
	 */
	private Subject accept(byte[] token, int offset, int length,
			String hostname, Authenticator.AuthenticationResult result)
			throws GSSException, UnknownHostException {

		GSSManager m = GSSManager.getInstance();

		// The server name is resolved to its canonical DNS name first, so the service principal
		// follows the host's canonical name rather than the name the client used.
		String fqdn = InetAddress.getByName(hostname).getCanonicalHostName();
		String spn = "HTTP/" + fqdn;

		GSSName serverName = m.createName(spn, KERB5_PRINCIPAL_NAME_TYPE);
		GSSCredential serverCred = m.createCredential(serverName,
				GSSCredential.INDEFINITE_LIFETIME, KERB5_MECH_OID,
				GSSCredential.ACCEPT_ONLY);
		GSSContext context = m.createContext(serverCred);

		try {
			context.acceptSecContext(token, offset, length);
			boolean contextEstablished = context.isEstablished();

			if (contextEstablished) {
				result.status = 1;
			}

			context.getSrcName();
		} finally {
			// Context and credential are both disposed even when acceptance throws.
			context.dispose();
			serverCred.dispose();
		}

		return null;
	}

	public String getAuthType() {
		return GSS_AUTH;
	}

}
