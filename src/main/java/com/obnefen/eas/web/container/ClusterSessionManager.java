package com.obnefen.eas.web.container;

import com.obnefen.eas.api.cluster.ReplicaSpace;
import com.obnefen.eas.api.serverbus.ClusterGroup;
import com.obnefen.eas.api.serverbus.ServerBus;
import com.obnefen.eas.cluster.replication.PlannedFailoverSupport;
import com.obnefen.eas.util.Util;
import com.obnefen.eas.web.container.replication.CookieInfo;
import com.obnefen.eas.web.container.replication.ReplicationStrategy;
import com.obnefen.eas.web.container.replication.RoundRobinReplicationStrategy;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.rmi.RemoteException;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Category;

/**
 * Session manager that keeps sessions in the local id2session map and leaves replication and
 * fail-over to a ReplicationStrategy. Which server is primary for a session is read from the
 * cluster cookie.
 */
public class ClusterSessionManager extends AbstractSessionManager {

    private static final Category log = Category
	    .getInstance(ClusterSessionManager.class);

    // ==================================================
    // Initialization and shutdown
    // ==================================================

    protected String sysContainerName;
    protected ServerBus serverBus;
    protected ClusterGroup clusterGroup;
    protected ReplicationStrategy replicationStrategy;

    /**
     * Creates the replication strategy and joins the cluster group.
     */
    ClusterSessionManager(EasWebApplication webApp, String sysContainerName,
	    ServerBus serverBus) throws Exception {
	super(webApp);
	this.sysContainerName = sysContainerName;
	this.serverBus = serverBus;

	// The strategy is created before joining the cluster group because joinClusterGroup takes it
	// as an argument. The group returned is then set back on the strategy, so these calls must
	// stay in this order.
	replicationStrategy = new RoundRobinReplicationStrategy(this,
		sysContainerName);

	clusterGroup = serverBus.joinClusterGroup(sysContainerName,
		replicationStrategy);
	replicationStrategy.setClusterGroup(clusterGroup);
    }

    // ==================================================

    public void shutdown() {
	super.shutdown();

	// The null check makes a repeated shutdown skip the strategy. After this point lookupSession
	// and afterInvocation would throw NullPointerException because the strategy is null.
	if (replicationStrategy != null) {
	    replicationStrategy.shutdown();
	    replicationStrategy = null;
	}
    }

    // ==================================================
    // API used by webContainer and webApplication
    // ==================================================

    /** {@inheritDoc} */
    public ObnefenHttpSession lookupSession(String id, boolean create,
	    HttpServletRequest req, HttpServletResponse resp) {

	ClusterHttpSession result = null;

	CookieInfo cookieInfo = replicationStrategy.createCookieInfo(req
		.getCookies());

	// A null primary means the request carried no cluster cookie, so no session exists on any
	// server yet.
	String primary = cookieInfo.getPrimaryServerName();

	if (log.isDebugEnabled()) {
	    StringBuffer sb = new StringBuffer(
		    "lookupSession: begin; create=");
	    sb.append(create);
	    sb.append(", cookieInfo.primaryServer=");
	    sb.append(cookieInfo.getPrimaryServerName());
	    sb.append(", cookieInfo.backupServers=");
	    String[] backupServers = cookieInfo.getBackupServerNames();
	    if (backupServers != null) {
		for (int n = 0; n < backupServers.length; n++) {
		    sb.append(backupServers[n]);
		    sb.append(" ");
		}
	    }
	    log.debug(sb.toString());
	}

	// 
	// Normal case, session has not been created
	// 
	if (primary == null) {
	    // no session (JSESSIONID cookie does not exist), so create it
	    // local

	    if (log.isDebugEnabled()) {
		log.debug("No ClusterCookie (== no session) => create it local");
	    }

	    if (create == true) {

		// Every path that creates or recovers a session registers it in id2session under the map's
		// lock, then calls beforeInvocation before returning it.
		result = new ClusterHttpSession(this, id, super.webApp);
		result.setCookieInfo(cookieInfo);

		synchronized (super.id2session) {
		    super.id2session.put(id, result);
		}

		result.beforeInvocation(req, resp);

		return result;

	    } else {
		return null;
	    }
	}

	// 
	// We are fail over to a backup server?
	// 
	if (!getThisServerName().equals(primary)) {
	    // cluster cookie exists (JSESSION exists) but
	    // another server is the primary (we have to fail over)
	    // It could also exist on this server as buckup

	    if (log.isDebugEnabled()) {
		log.debug(new StringBuffer(
			"we are not primary server, do fail over, our server name: ")
			.append(getThisServerName()).append(
				" , primary server name: ").append(primary)
			.toString());
	    }

	    // check if this server has this session as backup
	    // try and find it
	    result = fetchSessionFromBackupServer(id, cookieInfo);

	    // Backup servers from the cookie are tried first. Only when none of them has the session
	    // is every other server in the cluster searched.
	    if (result != null) {
		// the session existed on a backup server
		if (log.isDebugEnabled()) {
		    log.debug("the session exists on a backup server");
		}

		result.updateAccessTime();
		result.setCookieInfo(cookieInfo);

		synchronized (id2session) {
		    id2session.put(id, result);
		}

		result.beforeInvocation(req, resp);

		return result;

	    } else {
		// the session does not exist on a backup server
		// so we try and to find it on all the other servers in the
		// cluster
		if (log.isDebugEnabled()) {
		    log
			    .debug("the session does not exist on a backup server so we try and to find it on all the other servers in the cluster");
		}
		result = findAndFetchNewestSession(id, cookieInfo);
		if (result != null) {
		    // the session existed on another server in the cluster
		    if (log.isDebugEnabled()) {
			log
				.debug("the session existed on another server in the cluster");
		    }
		    result.updateAccessTime();
		    result.setCookieInfo(cookieInfo);
		    synchronized (id2session) {
			id2session.put(id, result);
		    }
		    result.beforeInvocation(req, resp);
		    return result;
		} else {
		    // the session does not exist in any server in the cluster
		    if (log.isDebugEnabled()) {
			log
				.debug("the session does not exist in any server in the cluster");
		    }
		    if (create == true) {
			// session does not exist on any server and create is set
			// to
			// true so create it
			if (log.isDebugEnabled()) {
			    log
				    .debug("session does not exist on any server and create == true");
			}
			// No server has the session, so a new empty one is created under the same id; the
			// earlier session state is not recovered.
			result = new ClusterHttpSession(this, id,
				super.webApp);
			result.setCookieInfo(cookieInfo);

			synchronized (super.id2session) {
			    super.id2session.put(id, result);
			}

			result.beforeInvocation(req, resp);

			return result;

		    } else {
			// session does not exist on any server and create is set
			// to
			// false
			if (log.isDebugEnabled()) {
			    log
				    .debug("session does not exist on any server and create == false");
			}
			return null;
		    }
		}
	    }
	}

	// 
	// we are primary server (this is the normal case)
	// 
	if (log.isDebugEnabled()) {
	    log.debug("we are primary server (normal model)");
	}

	// On the primary, a miss means the session was never created here or has timed out and been
	// removed.
	synchronized (super.id2session) {
	    result = (ClusterHttpSession) super.id2session.get(id);
	}

	// 
	//  Session already exists
	// 
	if (result != null) {
	    // Session is allready running on this server
	    if (log.isDebugEnabled()) {
		log.debug("session allready exist");
	    }

	    result.updateAccessTime();
	    result.setCookieInfo(cookieInfo);
	    result.beforeInvocation(req, resp);

	    return result;
	} else {
	    // Session does not exist on this server
	    if (log.isDebugEnabled()) {
		log.debug("session does not exist (never created or timed out)");
	    }

	    if (create == true) {
		if (log.isDebugEnabled()) {
		    log.debug("create new session");
		}
		result = new ClusterHttpSession(this, id, super.webApp);
		result.setCookieInfo(cookieInfo);

		synchronized (super.id2session) {
		    super.id2session.put(id, result);
		}

		result.beforeInvocation(req, resp);

		return result;

	    } else {
		// It is correct that we do not have the session (or it has
		// timed out)
		if (log.isDebugEnabled()) {
		    log.debug("create == false");
		}
		return null;

	    }

	}

    }

    /** {@inheritDoc} */
    public void beforeWriteResponseHeaders(HttpServletRequestImpl servletRequest, HttpServletResponseImpl servletResponse) {
        // Write the cluster cookie of the cached session to the response object.
        replicationStrategy.writeClusterCookie((ClusterHttpSession) servletRequest.getCachedSession(), servletRequest, servletResponse);
    }
    
    /**
     * This name is compared with the cookie's primary server to decide between the primary path
     * and fail-over.
     */
    protected String getThisServerName() {
	return Util.getServerName();
    }

    protected ClusterHttpSession fetchSessionFromBackupServer(String id,
	    CookieInfo cookieInfo) {

	ClusterHttpSession result = replicationStrategy
		.fetchSessionFromBackupServer(id, cookieInfo);

	if (result != null) {
	    // A session fetched from another server is bound to this web application and manager
	    // before it is returned.
	    result.webApplication = super.webApp;
	    result.sessionManager = this;
	}

	return result;
    }

    protected ClusterHttpSession findAndFetchNewestSession(String id,
	    CookieInfo cookieInfo) {

	ClusterHttpSession result = replicationStrategy.findAndFetchNewestSession(id, cookieInfo);

	if (result != null) {
	    result.webApplication = super.webApp;
	    result.sessionManager = this;
	}

	return result;
    }

    /**
     * Copy transient fields to persistent session
     */
    public void insertSession(String id, ObnefenHttpSession session) {
	// Throws ClassCastException if the session is not a ClusterHttpSession.
	ClusterHttpSession clusterSession = (ClusterHttpSession) session;
	clusterSession.webApplication = super.webApp;
	clusterSession.sessionManager = this;

	super.insertSession(id, session);
    }

    protected void beforeInvocation(ClusterHttpSession session,
	    HttpServletRequest req, HttpServletResponse resp) {
	if (log.isDebugEnabled()) {
	    log
		    .debug(new StringBuffer("beforeInvocation: session=").append(
			    session).toString());
	}
    }

    protected void afterInvocation(ClusterHttpSession session,
	    HttpServletRequest req, HttpServletResponse resp) {
	if (log.isDebugEnabled()) {
	    log.debug(new StringBuffer(
		    "afterInvocation - BEGIN: session=").append(session)
		    .toString());
	}

	// Each call hands the session to the strategy for replication.
	replicationStrategy.replicate(session, req, resp);

	if (log.isDebugEnabled()) {
	    log.debug("afterInvocation: END");
	}
    }

    /**
     * Replicates ClusterSessions found in local id2session map to the server
     * given by host. Sessions are inserted by key into the ReplicaSpace for
     * sysContainerName on remote host.
     */
    protected boolean replicateAllSessionTo(String replicationHost) {
	// Returns false if any session could not be sent. A failed session does not stop the loop, so
	// the rest are still attempted.
	boolean noErrors = true;

	ReplicaSpace remoteReplicaSpace = null;

	// Get remote ReplicaSpace
	try {
	    remoteReplicaSpace = PlannedFailoverSupport.getReplicaSpace(
		    clusterGroup, replicationHost, sysContainerName);
	} catch (Exception e) {
	    log.error(new StringBuffer(
		    "Error while performing planned failover. "
			    + "Could not get remote replicaSpace on host: ")
		    .append(replicationHost).toString());

	    // Without the remote ReplicaSpace nothing can be sent, so no session is attempted.
	    return false;
	}
	if (remoteReplicaSpace == null) {
	    log.error("Error while performing planned failover. No replicaSpace found on host: "
		    + replicationHost);
	    return false;
	}

	// Send all that we can... getIds walks a copy of the ids taken under the map's lock, and
	// getSession looks each one up under that lock.
	Enumeration ids = getIds();
	while (ids.hasMoreElements()) {
	    String key = (String) ids.nextElement();
	    ClusterHttpSession session = (ClusterHttpSession) getSession(key);
	    if (session == null) {
		continue;
	    }

	    try {
		// The timeout is passed in milliseconds: a 1800 second interval becomes 1800000. A
		// negative interval stays negative, e.g. -1 becomes -1000.
		remoteReplicaSpace.put(session.getId(), toByteArray(session),
			session.getMaxInactiveInterval() * 1000L);
	    } catch (RemoteException e) {
		// connection broke to replication host
		noErrors = false;
	    } catch (IOException e) {
		// method toByteArray threw IOException
		noErrors = false;
	    } catch (IllegalStateException e) {
		// J2EE session has been invalidated
		noErrors = false;
	    }
	}

	return noErrors;
    }

    /**
     * Uses standard Java serialization. The object and everything it references must be
     * Serializable, or NotSerializableException (an IOException) is thrown.
     */
    protected byte[] toByteArray(Object o) throws IOException {
	ByteArrayOutputStream baos = null;
	ObjectOutputStream oos = null;

	try {
	    baos = new ByteArrayOutputStream();
	    oos = new ObjectOutputStream(baos);

	    oos.writeObject(o);
	    return baos.toByteArray();
	} finally {
	    if (oos != null) oos.close();
	    if (baos != null) baos.close();
	}
    }
}
