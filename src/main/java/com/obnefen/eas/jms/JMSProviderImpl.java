/*
 * Serves client connections on the server side. Each connect logs a JAAS subject in, checks or
 * generates a client id, exports a new JMSProviderSessionImpl and records it in the sessions map
 * under that id. Sessions leave the map through clientDisconnected, and getClient returns a
 * session's callback only while that session is active. The provider also creates, on first use,
 * the database, destination, subscription, dispatcher and security managers that share it. It
 * hands out blocks of message ids and CIDs from counters seeded with the clock.
 */
package com.obnefen.eas.jms;

import com.obnefen.eas.api.container.NamingService;
import com.obnefen.eas.api.metamodel.SecurityRealm;
import com.obnefen.eas.api.rmi.PortableRemoteObjectExt;
import com.obnefen.eas.api.rmi.PortableRemoteObjectState;
import com.obnefen.eas.security.EASRealmRegistry;
import com.obnefen.util.JAASLoginCallbackHandler;

import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jms.InvalidClientIDException;
import javax.jms.JMSException;
import javax.jms.JMSSecurityException;
import javax.rmi.PortableRemoteObject;
import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.transaction.TransactionManager;

import org.apache.log4j.Category;

public class JMSProviderImpl implements JMSProvider {
    static Category log = Category.getInstance(JMSProviderImpl.class.getName());
    SecurityRealm realm = null;
    String realmName = "default";
    static final int MAX_CLIENT_ID_LENGTH = 16;
    JMSKernlet kernlet;
    PortableRemoteObjectState globalState;

    JMSProviderImpl(JMSKernlet kernlet) {
        this.kernlet = kernlet;
        // Remember the global state so connect calls can switch to it.
        globalState = PortableRemoteObjectExt.getState();
        // Ensure that a dispatcher is created prior to connection/delivery.
        getDispatcher();
    }

    /**
     * popState sits in finally, paired with this pushState, so the state stack is restored whether
     * the connect succeeds or throws.
     */
    public JMSProviderSession connect(JMSClient client, String clientID,
            boolean xaAware, boolean destinationKind, String user,
            String password) throws JMSException {
        try {
            PortableRemoteObjectExt.pushState(globalState);
            return connect0(client, clientID, xaAware, destinationKind, user,
                    password);
        } finally {
            PortableRemoteObjectExt.popState();
        }
    }

    /**
     * A failed login surfaces as a JMSSecurityException with the LoginException linked to it, and
     * the log records it only at debug level.
     */
    private JMSProviderSession connect0(JMSClient client, String clientID,
            boolean xaAware, boolean destinationKind, String user,
            String password) throws JMSException {
        // Prepare/obtain the subject
        Subject subject = new Subject();
        try {
            log.debug(new StringBuffer("user=").append(user)
                    .append("; realm=").append(realmName)
                    .toString());
            login(subject, realmName, user, password);
        } catch (LoginException ex) {
            log.debug("JMS login failed", ex);
            JMSException jex = new JMSSecurityException("cannot authenticate");
            jex.setLinkedException(ex);
            throw jex;
        }

        return connect(client, clientID, xaAware, destinationKind, subject);
    }

    /**
     * Pushes and pops the same saved state as the credential variant.
     */
    public JMSProviderSession connect(JMSClient client, String clientID,
            boolean xaAware, boolean destinationKind) throws RemoteException,
            JMSException {
        try {
            PortableRemoteObjectExt.pushState(globalState);
            return connect0(client, clientID, xaAware, destinationKind);
        } finally {
            PortableRemoteObjectExt.popState();
        }
    }

    /**
     * Passes a null subject, which the private connect rejects with JMSSecurityException("no
     * current subject").
     */
    private JMSProviderSession connect0(JMSClient client, String clientID,
            boolean xaAware, boolean destinationKind) throws JMSException {
        return connect(client, clientID, xaAware, destinationKind, null);
    }

    /**
     * Taken by connect alone, so the in-use check and the put of a client id are one step and the
     * provider's own lock stays free while a stale client is pinged.
     */
    private final Object connectLock = new Object();

    /**
     * anonymousClient is taken before an id is generated, so it records whether the caller
     * supplied one. The 16-character limit applies to generated ids as well; "client:" plus up to
     * nine digits fits. Inside the lock the session is exported before it is put, so a failed
     * export leaves no map entry and the id stays free.
     */
    private JMSProviderSession connect(JMSClient client, String clientID,
            boolean xaAware, boolean destinationKind, Subject subject)
            throws JMSException {
        boolean anonymousClient = clientID == null;
        if (subject == null)
            throw new JMSSecurityException("no current subject");
        if (clientID == null)
            clientID = generateClientID();
        if (clientID.length() > MAX_CLIENT_ID_LENGTH)
            throw new InvalidClientIDException(
                    "client id is limited to 16 characters");
        synchronized (connectLock) {
            // An id already in the map is reused only if its old client no longer answers. A live
            // client makes this connect fail with InvalidClientIDException.
            if (sessions.containsKey(clientID) && !closeStaleClient(clientID))
                throw new InvalidClientIDException(new StringBuffer(
                        "client id \"").append(clientID).append("\" in use")
                        .toString());
            JMSProviderSession sess = new JMSProviderSessionImpl(subject, this,
                    client, clientID, anonymousClient, xaAware, destinationKind);
            try {
                PortableRemoteObject.exportObject(sess);
            } catch (RemoteException ex) {
                throw Util.translate("cannot export provider session", ex);
            }
            sessions.put(clientID, sess);
            return sess;
        }
    }

    // Determine whether the client associated with the clientID has closed.
    // This is done by pinging the clients deliver method with no messages.
    // Any RemoteException is taken to mean the client is gone, and its
    // session is closed.

    boolean closeStaleClient(String clientID) throws JMSException {
        // Returns true when the id may be reused: either no session exists, or the ping failed and
        // the session was closed, with any close failure only logged. Returns false when the ping
        // succeeded. A session without a client raises JMSException.
        if (sessions.containsKey(clientID)) {
            JMSProviderSessionImpl sess = (JMSProviderSessionImpl) sessions
                    .get(clientID);
            try {
                JMSClient oldClient = sess.client;
                if (oldClient == null)
                    throw new JMSException("internal error");
                oldClient.deliver(new JMSWireMessage[0]);
                return false;
            } catch (RemoteException e) {
                try {
                    sess.close();
                } catch (JMSException exx) {
                    log.warn("error closing stale client - ignored", exx);
                }
                return true;
            }
        }
        return true;
    }

    /**
     * A synchronized map, so sessions can be read and removed outside connectLock, for example by
     * clientDisconnected and getClient.
     */
    Map sessions = Collections.synchronizedMap(new HashMap());
    int clientID = 0;

    /**
     * Synchronized on the provider rather than connectLock, so concurrent anonymous connects get
     * distinct ids such as "client:0" and "client:1".
     */
    synchronized String generateClientID() {
        return new StringBuffer("client:").append(clientID++).toString();
    }

    /**
     * PrivilegedAction.run cannot throw checked exceptions, so a login failure is returned as the
     * action's result and rethrown here. The login uses the "EASSERVER" configuration with a
     * callback handler given the name and password.
     */
    private void login(final Subject subject, String realm,
            final String name, final String password) throws LoginException {
        LoginException ex = (LoginException) AccessController
                .doPrivileged(new PrivilegedAction() {
                    public Object run() {
                        try {
                            LoginContext lc = new LoginContext("EASSERVER",
                                    subject, new JAASLoginCallbackHandler(name,
                                            password));
                            lc.login();
                        } catch (Exception exx) {
                            return exx;
                        }
                        return null;
                    }
                });
        if (ex != null)
            throw ex;
    }

    /**
     * The entry is removed first, so a second call for the same id finds nothing and returns.
     * Clearing isActive makes getClient stop returning the callback. NoSuchObjectException from a
     * session that is no longer exported is ignored.
     */
    void clientDisconnected(String clientID) {
        JMSProviderSessionImpl session = (JMSProviderSessionImpl) sessions
                .remove(clientID);
        if (session == null)
            return;
        try {
            session.isActive = false;
            PortableRemoteObject.unexportObject(session);
        } catch (NoSuchObjectException e) {
            /* ignore this as it is no fatal */
        }
    }

    JMSClient getClient(String clientID) {
        JMSProviderSessionImpl session = (JMSProviderSessionImpl) sessions
                .get(clientID);
        if (session == null)
            return null;
        if (!session.isActive)
            return null;
        return session.client;
    }

    JMSProviderSessionImpl getSession(String clientID) {
        return (JMSProviderSessionImpl) sessions.get(clientID);
    }

    long nextMSGID = System.currentTimeMillis();

    /**
     * Reserves count consecutive ids and returns the first. With nextMSGID at 1000,
     * allocateMSGID(3) returns 1000 and leaves 1003, so the caller owns 1000 to 1002.
     */
    synchronized long allocateMSGID(int count) {
        long result = nextMSGID;
        nextMSGID += count;
        return result;
    }

    long nextCID = System.currentTimeMillis();

    /**
     * Same block allocation as allocateMSGID, on its own counter and clock seed.
     */
    synchronized long allocateCID(int count) {
        long result = nextCID;
        nextCID += count;
        return result;
    }

    JMSDBManager dbm = null;

    /**
     * Created on first use and then reused.
     */
    JMSDBManager getDBManager() {
        if (dbm == null)
            dbm = new JMSDBManager(this);
        return dbm;
    }

    JMSDestinationManager dmanager = null;

    /**
     * Synchronized, so concurrent first callers share a single instance.
     */
    synchronized JMSDestinationManager getDestinationManager() {
        if (dmanager == null)
            dmanager = new JMSDestinationManager(this);
        return dmanager;
    }

    JMSSubscriptionManager smanager = null;

    synchronized JMSSubscriptionManager getSubscriptionManager() {
        if (smanager == null)
            smanager = new JMSSubscriptionManager(this);
        return smanager;
    }

    JMSDispatcher dispatcher = null;

    synchronized JMSDispatcher getDispatcher() {
        if (dispatcher == null)
            dispatcher = new JMSDispatcher(this);
        return dispatcher;
    }

    String jndiName = "jms/JMSProvider";

    public void setJndiName(String jndiName) {
        this.jndiName = jndiName;
    }

    public String getJndiName() {
        return jndiName;
    }

    NamingService getNamingService() {
        return kernlet.getNamingService();
    }

    String dataSourceName = "jdbc/SystemDB";
    String dataSourceUser = null;
    String dataSourcePassword = null;

    public String getDataSourceName() {
        return dataSourceName;
    }

    public void setDataSourceName(String name) {
        dataSourceName = name;
    }

    public String getDataSourcePassword() {
        return dataSourcePassword;
    }

    public void setDataSourcePassword(String password) {
        dataSourcePassword = password;
    }

    public String getDataSourceUser() {
        return dataSourceUser;
    }

    public void setDataSourceUser(String user) {
        dataSourceUser = user;
    }

    /**
     * Looked up by realmName on first use and cached. A later setAuthorizationRealm changes
     * realmName but not the cached realm.
     */
    SecurityRealm getSecurityRealm() {
        if (realm == null)
            realm = (SecurityRealm) EASRealmRegistry.getRealm(realmName);
        return realm;
    }

    void setAuthorizationRealm(String realm) {
        realmName = realm;
    }

    /**
     * A null authRealm falls back to realmName. The realm is looked up from the registry on each
     * call instead of taken from the cache.
     */
    void addSecurityConstraint(DestinationImpl dest, String action,
            String authRealm, List roles) {
        if (authRealm == null)
            authRealm = realmName;
        SecurityRealm realm = (SecurityRealm) EASRealmRegistry.getRealm(authRealm);
        getSecurityManager().addSecurityConstraint(dest, action, realm, roles);
    }

    JMSSecurityManager secman = null;

    JMSSecurityManager getSecurityManager() {
        if (secman == null)
            secman = new JMSSecurityManager(this);
        return secman;
    }

    void initDatabase() throws JMSException {
        getDBManager().createTables();
    }

    TransactionManager getTransactionManager() {
        return kernlet.getTransactionManager();
    }

    /**
     * Uses the smanager field directly, so getSubscriptionManager must already have run, as
     * doStart does when it boots the subscription manager.
     */
    void removeDestination(DestinationImpl dest) {
        smanager.removeDestination(dest);
    }
}
