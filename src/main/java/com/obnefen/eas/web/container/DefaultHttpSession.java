/*
 * Concrete HTTP session that DefaultSessionManager.lookupSession creates; it adds no state or
 * behaviour and hands manager, id and application straight to AbstractHttpSession.
 */
package com.obnefen.eas.web.container;

import com.obnefen.eas.api.metamodel.WebApplication;

/**
 * <code>HttpSession</code> implementation used by <code>DefaultSessionManager</code>.
 * 
 */
public class DefaultHttpSession extends AbstractHttpSession {

	// ==================================================
	// Initialization and shutdown
	// ==================================================

	public DefaultHttpSession(AbstractSessionManager sessionManager, String id, WebApplication webApplication) {
		super(sessionManager, id, webApplication);
	}
}
