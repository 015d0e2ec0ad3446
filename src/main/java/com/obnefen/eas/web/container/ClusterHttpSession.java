/*
 * Session type for a distributed web application that passes each request's before and after hooks
 * to its ClusterSessionManager. It rejects attribute values that are not Serializable, and it
 * carries a transient CookieInfo set by callers.
 */
package com.obnefen.eas.web.container;

import com.obnefen.eas.api.metamodel.WebApplication;
import com.obnefen.eas.web.container.replication.CookieInfo;

import java.io.Serializable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ClusterHttpSession extends AbstractHttpSession
{
	
	/**
	 * Not serialized with the session, so it is null after deserialization until setCookieInfo
	 * runs.
	 */
	transient CookieInfo cookieInfo;
	
    public ClusterHttpSession(ClusterSessionManager sm, String id, WebApplication webApp)
    {
        super(sm, id, webApp);
    }
    
	
    public void afterInvocation(HttpServletRequest req, HttpServletResponse resp)
	{
		// The base hook runs first; then the cluster manager receives this session together with
		// the request and response.
		super.afterInvocation(req, resp);
		((ClusterSessionManager)super.sessionManager).afterInvocation(this, req, resp);
	}
	
	public void beforeInvocation(HttpServletRequest req, HttpServletResponse resp)
	{
		super.beforeInvocation(req, resp);
		((ClusterSessionManager)super.sessionManager).beforeInvocation(this, req, resp);
	}
	
	public void setCookieInfo(CookieInfo cookieInfo)
	{
		this.cookieInfo = cookieInfo;
	}
	
	public CookieInfo getCookieInfo()
	{
		return cookieInfo;
	}


	/**
	 * A null value still reaches the base class, which treats it as a removal. The check runs
	 * before any binding event or map change, so a rejected value leaves the session untouched.
	 */
	public void setAttribute( String key, Object value )
	{
		if ( value != null && !( value instanceof Serializable ) )
		{
		           throw new IllegalArgumentException( new StringBuffer( "HttpSession.setAttribute(key, value): a value inserted " +
						                                                 "into a distributed web application must be Serializable; " +
			                                                             "value.class=" )
			                                           .append( value.getClass().getName() )
		                                               .toString()
                                                     );
		}
		
		super.setAttribute( key, value );
	}
	
}
