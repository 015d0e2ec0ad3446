/*
 * Declares a session store on top of HttpSessionContext: session lookup by id for a request,
 * insertion under a token, key checks, session cleanup, a hook before response headers are
 * written, and init and shutdown lifecycle calls.
 */
package com.obnefen.eas.web.container;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSessionContext;

public interface SessionManager extends HttpSessionContext {

    ObnefenHttpSession lookupSession(String id, boolean lockContexts,
            HttpServletRequest originalRequest,
            HttpServletResponse originalResponse);

    void beforeWriteResponseHeaders(HttpServletRequestImpl request,
            HttpServletResponseImpl response);

    boolean containsKey(String key);

    void cleanupSessions(boolean checkOnlyInvalid);

    void insertSession(String token, ObnefenHttpSession obnefenSession);

    void init();

    void shutdown();
}
