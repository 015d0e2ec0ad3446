/*
 * Implements HTTP Digest authentication with qop auth. For a constrained request, authenticate
 * parses the Authorization header and checks that its uri matches the request. It then recomputes
 * the expected digest from the realm's stored user hash and, on a match, accepts the nonce count
 * before getting the Subject from SecurityContext and saving it in the session. Otherwise it
 * answers 401 with a challenge carrying a fresh nonce. Issued nonces and their last accepted
 * counts live in a shared, synchronized, size-bounded map, so one nonce can be reused only with
 * increasing counts.
 */
package com.obnefen.eas.web.security;

import com.obnefen.eas.api.metamodel.WebConApplication;
import com.obnefen.eas.api.service.SecurityService;
import com.obnefen.eas.security.SecurityContext;
import com.obnefen.util.MD5Util;

import java.beans.beancontext.BeanContextChildSupport;
import java.beans.beancontext.BeanContextServices;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TooManyListenersException;

import javax.security.auth.Subject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Category;

public class DigestAuthenticator extends AbstractAuthenticator {
	final static Category log = Category
			.getInstance(DigestAuthenticator.class);

	final static String SUBJECT_ATTRIBUTE = "OBNEFEN_AUTHENTICATION_SUBJECT";

	protected SecurityService securityService;

	private final SecureRandom nonceRandom = new SecureRandom();

	final static int MAX_NONCES = 10000;

	// Issued nonces mapped to the highest nonce count accepted for each; the least recently
	// used is forgotten once there are more than MAX_NONCES
	private final Map<String, Long> issuedNonces = new LinkedHashMap<String, Long>(16, 0.75f, true) {
		// Runs after each put: with access order on, the entry dropped is the one least recently
		// put or read, so a nonce still in use outlives idle ones.
		protected boolean removeEldestEntry(Map.Entry<String, Long> eldest) {
			return size() > MAX_NONCES;
		}
	};

	public AuthenticationResult authenticate(HttpServletRequest req,
			HttpServletResponse res, WebConApplication app,
			boolean authConstraintExists) {
		if (log.isDebugEnabled())
			log.debug("DigestAuthenticator.authenticate()");

		AuthenticationResult result = new AuthenticationResult();

		// Unconstrained resources proceed without any header check.
		if (!authConstraintExists) {
			result.status = 2;
			return result;
		}

		HttpSession session = req.getSession(false);
		Subject subject = null;

		String authHeader = req.getHeader("Authorization");
		SecurityService realm = getSecurityRealm();
		String realmName = realm.getName();

		// The session subject is not consulted: every constrained request must carry a valid
		// digest, and a valid one stores the subject under the shared key, creating a session if
		// needed.
		if (authHeader != null) {
			subject = authenticate(authHeader, realm, req, res);
			if (subject != null) {
				// Save the subject in the session
				session = req.getSession(true);
				session.setAttribute(SUBJECT_ATTRIBUTE, subject);
				result.loginSubject = subject;
				result.status = 1;
				return result;
			}
		}

		if (realmName == null) {
			// If there is no authentication realm defined for the
			// application, use the name of the server host and the port
			// number
			realmName = req.getServerName() + ":" + req.getServerPort();
		}

		// Every challenge issues a new nonce, which stays acceptable until it is evicted from
		// issuedNonces.
		String nonce = createNonce();
		String challenge = "Digest realm=\"" + realmName + "\""
				+ ", nonce=\"" + nonce + "\"" + ", qop=\"auth"
				+ "\", opaque=\"obnefen\"";

		// Send a challenge
		res.setHeader("WWW-Authenticate", challenge);
		res.setStatus(HttpServletResponse.SC_UNAUTHORIZED);

		result.loginSubject = null;
		result.status = 0;
		return result;
	}

	private Subject authenticate(String authorization, SecurityService realm,
			HttpServletRequest req, HttpServletResponse res) {
		if (!authorization.startsWith("Digest ")) {
			return null;
		}

		authorization = authorization.substring(7).trim();
		if (log.isDebugEnabled())
			log.debug("digest response: \"" + authorization + "\"");

		// Extract username, realm, nonce, uri, response elements, etc.
		Map<String, String> responseMap = parseDigestResponse(authorization);
		// A key without '=' or an unclosed quoted value yields null and a 400 response.
		if (responseMap == null) {
			String errMsg = "Malformed digest response";
			log.error(errMsg);
			badRequest(res, errMsg);
			return null;
		}
		String response = responseMap.get("response");
		String userName = responseMap.get("username");
		String uri = responseMap.get("uri");
		String qop = responseMap.get("qop");
		String cNonce = responseMap.get("cnonce");
		String nCount = responseMap.get("nc");
		String nonce = responseMap.get("nonce");

		// The digest's uri is the Request-URI as the client sent it, query included.
		String requestURI = req.getRequestURI() + (req.getQueryString() == null ? "" : "?" + req.getQueryString());
		// For a request to /app/page?x=1 the client must have sent uri="/app/page?x=1"; a missing
		// uri is a 400 as well.
		if (uri == null || !uri.equals(requestURI)) {
			String errMsg = "Request URI \"" + requestURI
					+ "\" does not match URI from digest response \"" + uri
					+ "\"";
			log.error(errMsg);
			badRequest(res, errMsg);
			return null;
		}

		String ha1 = userName == null ? null : realm.getHash(userName);
		// With qop auth the expected response is md5(HA1:nonce:nc:cnonce:qop:HA2), where HA2 is
		// the md5 of method and uri, e.g. md5("GET:/app/page").
		String ha2 = MD5Util.md5(req.getMethod() + ":" + uri);
		String calcResponse = MD5Util.md5(ha1 + ":" + nonce + ":" + nCount
				+ ":" + cNonce + ":" + qop + ":" + ha2);
		// The stored user hash is a credential and is not written to the log
		if (log.isDebugEnabled())
			log
					.debug("md5(<HA1>:" + nonce + ":" + nCount + ":"
							+ cNonce + ":" + qop + ":" + ha2);

		if (log.isDebugEnabled())
			log.debug("Calculated digest: \"" + calcResponse
					+ "\", received digest: \"" + response + "\"");
		if (!calcResponse.equals(response)) {
			if (log.isDebugEnabled())
				log.debug("Received digest does not match calculated value");
			return null;
		}

		// The count is checked only after the digest matches, because acceptance records it; a
		// wrong response therefore cannot use up a count of the genuine client.
		if (!acceptNonceCount(nonce, nCount)) {
			if (log.isDebugEnabled())
				log.debug("Nonce was not issued or nonce count was already used");
			return null;
		}

		return SecurityContext.delegate(userName, realm);
	}

	// Parses the raw Authorization header into a Map:
	//  e.g. [("username", "joe"), ("realm", "xyz"), ("response", "124313"), ...]
	private Map<String, String> parseDigestResponse(String response) {
		Map<String, String> map = new HashMap<String, String>();
		int index = 0;
		// Example: username="joe", nc=00000001 gives username->joe and nc->00000001. Quotes are
		// stripped, unquoted values end at the next comma, and a repeated key keeps its last
		// value. An empty string gives an empty map, not null.
		while (index < response.length()) {
			// Skip whitespace and separating commas
			while (index < response.length()
					&& (Character.isWhitespace(response.charAt(index)) || response
							.charAt(index) == ','))
				++index;

			if (index == response.length())
				break;

			int index2 = response.indexOf("=", index);
			if (index2 == -1)
				return null;
			String key = response.substring(index, index2).trim();
			if (log.isDebugEnabled())
				log.debug("key: \"" + key + "\"");

			// Scan forward to find the value
			index = index2 + 1;
			while (index < response.length()
					&& Character.isWhitespace(response.charAt(index)))
				++index;
			if (index < response.length() && response.charAt(index) == '"') {
				// The value is quoted
				++index;
				index2 = response.indexOf("\"", index);
				if (index2 == -1)
					return null;
			} else {
				index2 = response.indexOf(",", index);
				if (index2 == -1)
					index2 = response.length();
			}
			String value = response.substring(index, index2);
			if (log.isDebugEnabled())
				log.debug("value: \"" + value + "\"");

			// Store key/value in the map
			map.put(key, value);

			// Get ready to look for the next pair
			index = index2 + 1;
		}

		return map;
	}

	private String createNonce() {
		byte[] bytes = new byte[16];
		nonceRandom.nextBytes(bytes);
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (int i = 0; i < bytes.length; i++) {
			// Each byte becomes two lowercase hex digits; masking with 0xf undoes sign extension,
			// so byte 0xA3 (-93) gives 'a' then '3', and 16 bytes make a 32-character nonce.
			sb.append(Character.forDigit((bytes[i] >> 4) & 0xf, 16));
			sb.append(Character.forDigit(bytes[i] & 0xf, 16));
		}
		String nonce = sb.toString();
		synchronized (issuedNonces) {
			// Count 0 marks a nonce issued but not yet used, so the first accepted nc must be at
			// least 1.
			issuedNonces.put(nonce, Long.valueOf(0L));
		}
		return nonce;
	}

	private boolean acceptNonceCount(String nonce, String nCount) {
		long count;
		try {
			// nc is hexadecimal: "0000000a" is 10; a non-hex or null value is rejected.
			count = Long.parseLong(nCount, 16);
		} catch (NumberFormatException e) {
			return false;
		}
		synchronized (issuedNonces) {
			Long last = issuedNonces.get(nonce);
			// Unknown nonces (never issued or already evicted) and counts not above the last
			// accepted one are refused, so replaying nc 00000001 after it succeeded fails.
			if (last == null || count <= last.longValue()) {
				return false;
			}
			issuedNonces.put(nonce, Long.valueOf(count));
			return true;
		}
	}

	public String getAuthType() {
		return HttpServletRequest.DIGEST_AUTH;
	}
	
	/**
	 * Sends 400 with the message; an IOException from sendError is only logged.
	 */
	void badRequest(HttpServletResponse res, String msg) {
		try {
			res.sendError(HttpServletResponse.SC_BAD_REQUEST, msg);
		} catch (IOException ex) {
			log.error("Error sending response", ex);
		}
	}

	private SecurityService getSecurityService(BeanContextServices services) {
		if (securityService == null) {
			try {
				BeanContextChildSupport contextChild = new BeanContextChildSupport();
				Object serviceRequestor = new Object();
				securityService = (SecurityService) services
						.getService(
								contextChild,
								serviceRequestor,
								SecurityService.class,
								null, null);
			} catch (TooManyListenersException ex) {
				log.error("too many listeners", ex);
			}

			if (securityService == null) {
				log.error("Unable to lookup security service");
			}
		}

		return securityService;
	}

}
