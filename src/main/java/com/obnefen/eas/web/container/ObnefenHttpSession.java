/*
 * Declares a serializable HTTP session that adds hooks called before and after a request is
 * invoked, validity and expiry checks against a caller-supplied time, refreshing of the access
 * time, the owning web application, and access to the attribute map.
 */
package com.obnefen.eas.web.container;

import com.obnefen.eas.api.metamodel.WebApplication;

import java.io.Serializable;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * HTTP session with hooks around request invocation.
 * 
 */
public interface ObnefenHttpSession extends HttpSession, Serializable {

	public void beforeInvocation(HttpServletRequest request,
			HttpServletResponse response);

	public void afterInvocation(HttpServletRequest request,
			HttpServletResponse response);

	public boolean isValid();

	public void updateAccessTime();

	public boolean isExpired(long currentTime);

	public void setWebApp(WebApplication app);

	public WebApplication getWebApp();

	public Map getAttributeMap();

}
