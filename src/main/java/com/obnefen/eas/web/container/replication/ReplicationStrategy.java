/*
 * Declares what a session replication mechanism offers the web container: binding to a cluster
 * group, turning request cookies into a CookieInfo, writing the cluster cookie, replicating a
 * session, recovering a session from backup servers, and shutting down. Because it extends
 * ClusterGroupListener, every implementation is also a cluster group listener.
 */
package com.obnefen.eas.web.container.replication;

import com.obnefen.eas.api.serverbus.ClusterGroup;
import com.obnefen.eas.api.serverbus.ClusterGroupListener;
import com.obnefen.eas.web.container.ClusterHttpSession;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Strategy interface for session replication mechanisms.
 */
public interface ReplicationStrategy extends ClusterGroupListener {
	
	public void setClusterGroup(ClusterGroup aClusterGroup);
	
	public CookieInfo createCookieInfo(Cookie[] cookies);
	
	public void writeClusterCookie(
			ClusterHttpSession anEasWebSession, 
			HttpServletRequest aRequest, 
			HttpServletResponse aResponse);
	
	public void replicate(
			ClusterHttpSession anEasWebSession, 
			HttpServletRequest aRequest, 
			HttpServletResponse aResponse);
	
	public ClusterHttpSession fetchSessionFromBackupServer(String sessionID, CookieInfo cookieInfo);
	
	public ClusterHttpSession findAndFetchNewestSession(String sessionID, CookieInfo cookieInfo);
	
	public void shutdown();

}
