/*
 * Exposes a shared id-to-session map through the HttpSessionContext interface, reading the map in
 * place rather than keeping its own copy of it.
 */
package com.obnefen.eas.web.container;

import com.obnefen.util.CltnUtil;

import java.util.Enumeration;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

/**
 * <code>HttpSessionContext</code> implementation backed by a map of sessions.
 * 
 */
public class DefaultHttpSessionContext implements HttpSessionContext {

	// ==================================================
	// Fields
	// ==================================================

	Map sessionMap; // id(String) -> session(HttpSession)

	// ==================================================
	// Initialization and shutdown
	// ==================================================

	DefaultHttpSessionContext(Map map) {
		// Only the reference is kept, so sessions the owner adds to or removes from the map are
		// seen here.
		this.sessionMap = map;
	}

	// ==================================================
	// Public methods
	// ==================================================

	public HttpSession getSession(String sessionId) {
		return (HttpSession) sessionMap.get(sessionId);
	}

	public Enumeration getIds() {
		// Copying the keys into an array while holding the map's lock lets callers walk the
		// enumeration without the lock and without seeing later changes.
		synchronized (sessionMap) {			
			Set keys = sessionMap.keySet();
			String[] ids = new String[keys.size()];
			keys.toArray(ids);
			
			return CltnUtil.createEnumeration(ids);
		}
	}
}
