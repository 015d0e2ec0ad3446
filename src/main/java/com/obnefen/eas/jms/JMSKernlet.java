/*
 * Runs the JMS provider as a server kernlet. doStart builds a JMSProviderImpl, registers its
 * management resource, creates the provider's database tables, boots the subscription manager,
 * exports the provider for remote calls and binds it in the naming service. doStop removes the
 * binding, the export and the registration, in that order. Between start and stop, the management
 * methods create and remove topics, queues and connection factories by binding objects under JNDI
 * names. Each of these is configured by an options string of key=value pairs separated by
 * semicolons. The provider field is set only by doStart, so the methods that use it must run after
 * a successful start.
 */
package com.obnefen.eas.jms;

import com.obnefen.eas.api.container.NamingService;
import com.obnefen.eas.api.service.J2EEManagementService;
import com.obnefen.eas.jms.management.JMSDestinationMO;
import com.obnefen.eas.jms.management.JMSKernletMBean;
import com.obnefen.eas.jms.management.JMSResourceMO;
import com.obnefen.eas.util.AbstractEASKernlet;
import com.obnefen.eas.util.prefs.ObnefenPreferences;
import com.obnefen.kernlet.KernletConfigurationException;
import com.obnefen.kernlet.KernletInitException;
import com.obnefen.kernlet.KernletStartException;
import com.obnefen.kernlet.KernletStopException;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.Topic;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;
import javax.transaction.TransactionManager;

import org.apache.log4j.Category;

public class JMSKernlet extends AbstractEASKernlet implements JMSKernletMBean {
    static Category log = Category.getInstance(JMSKernlet.class.getName());
    JMSProviderImpl provider;

    /**
     * Holds the MBean server and server name taken from the J2EE management service, and the
     * resource managed object it registers, so doStop can later unregister that same object.
     */
    class ManagementHelper {
        MBeanServer mbeanServer;
        String serverName;
        JMSResourceMO jmsResourceMo;

        ManagementHelper(MBeanServer mbeanServer, String serverName) {
            this.mbeanServer = mbeanServer;
            this.serverName = serverName;
        }

        /**
         * Builds the JMS resource managed object, named from the server name and given this
         * kernlet and the provider, then lets it configure itself from the given preferences node.
         */
        protected void loadJmsResource(JMSProviderImpl provider, ObnefenPreferences jmsPrefs)
            throws Exception {
            log.debug(new StringBuffer("loadJmsResource - provider=")
                    .append(provider).toString());
            jmsResourceMo = new JMSResourceMO(mbeanServer,
                    new ObjectName(com.obnefen.eas.api.management.servermodel.Util.createJMSResourceName("JMS",
                            serverName, null)), JMSKernlet.this, provider);
            jmsResourceMo.configure(jmsPrefs);
        }

        /**
         * Requires loadJmsResource to have run first; until then jmsResourceMo is null.
         */
        protected void unregisterManagedObjects() throws Exception {
            jmsResourceMo.unregister();
        }
    }

    ManagementHelper managementHelper;

    /**
     * Each step catches its own exception and only logs it, so an exception during management
     * setup does not abort doStart.
     */
    void managementInit(JMSProviderImpl provider) throws Exception {
        try {
            log.debug(new StringBuffer("managementInit - provider=").append(
                    provider).toString());
            J2EEManagementService mgmtService = getJ2EEManagementService();
            managementHelper = new ManagementHelper(mgmtService
                    .getMBeanServer(), mgmtService.getServerNamePart());
        } catch (Exception e) {
            log.warn("JMS module failed to initialize its management aspect", e);
        }
        try {
            // Reads its configuration from the "resource" child node of the kernlet preferences.
            managementHelper.loadJmsResource(provider, preferences
                    .node("resource"));
        } catch (Exception e) {
            log.error("cannot boot JMS", e);
        }
    }

    public JMSKernlet() {
        super();
        setRunLevel(7);
        setName("JMS Provider");
    }

    protected void doInit() throws KernletInitException {
    }

    /**
     * The order matters. The provider must exist before managementInit hands it to the resource
     * object. Tables and subscriptions are prepared before the provider is exported and bound, so
     * clients that look it up find it ready. Any failure is logged and rethrown as
     * KernletStartException.
     */
    protected void doStart() throws KernletStartException {
        super.doStart();
        provider = new JMSProviderImpl(this);
        try {
            managementInit(provider);
            provider.initDatabase();
            provider.getSubscriptionManager().boot();
            PortableRemoteObject.exportObject(provider);
            getNamingService().bind(provider.getJndiName(), provider);
        } catch (JMSException ex) {
            // A JMSException may carry the real cause, such as a database error, as its linked
            // exception. That cause is logged and reported when present; otherwise the
            // JMSException itself is used.
            Exception exx = ex.getLinkedException();
            if (exx == null)
                exx = ex;
            log.error("cannot boot JMS", exx);
            throw new KernletStartException(this, exx, "cannot start JMS");
        } catch (Exception ex) {
            log.error("cannot boot JMS", ex);
            throw new KernletStartException(this, ex, "cannot start JMS");
        }
    }

    /**
     * Unbinding first stops new lookups before the provider stops accepting remote calls. The
     * first failing step skips the remaining ones and is reported as KernletStopException.
     */
    protected void doStop() throws KernletStopException {
        try {
            getNamingService().unbind(provider.getJndiName());
            PortableRemoteObject.unexportObject(provider);
            managementHelper.unregisterManagedObjects();
        } catch (Exception ex) {
            throw new KernletStopException(this, ex, "cannot stop JMS");
        }
    }

    public NamingService getNamingService() {
        return super.getNamingService();
    }

    protected TransactionManager getTransactionManager() {
        return super.getTransactionManager();
    }

    /**
     * Splits on ';' and then at the first '=' of each piece, so "name=orders;clientId=a=b" yields
     * name=orders and clientId="a=b". StringTokenizer drops empty pieces, so ";;", "" and null all
     * give an empty result. A piece with no '=' aborts the whole call with a RuntimeException.
     */
    private Properties parseOptions(String options) {
        Properties prop = new Properties();
        if (options == null)
            return prop;
        StringTokenizer tok = new StringTokenizer(options, ";");
        while (tok.hasMoreTokens()) {
            String op = tok.nextToken();
            int idx = op.indexOf('=');
            if (idx == -1)
                throw new RuntimeException(new StringBuffer("illegal property ")
                        .append(op).toString());
            String key = op.substring(0, idx);
            String value = op.substring(idx + 1);
            prop.put(key, value);
        }
        return prop;
    }

    int topicID = 0;

    /**
     * Hands out "auto/0", "auto/1" and so on; synchronized so two callers never read the same
     * counter value.
     */
    synchronized String createTopicName() {
        return new StringBuffer("auto/").append(topicID++).toString();
    }

    /**
     * The "name" option sets the name the topic carries; without it the JNDI name is used. For
     * example, options "name=prices" bound under "jms/Prices" give a topic named prices. A name
     * that is already bound is only logged, which leaves the existing binding and returns
     * normally. Any other failure is logged and rethrown.
     */
    public void createTopic(String jndiName, String options) throws Exception {
        try {
            Properties prop = parseOptions(options);
            String name = prop.getProperty("name");
            if (name == null)
                name = jndiName;
            if (log.isDebugEnabled()) {
                log.debug(new StringBuffer("createTopic: ").append(jndiName)
                        .append("=").append(name).toString());
            }
            Topic t = new TopicImpl(name);
            getNamingService().bind(jndiName, t);
        } catch (NameAlreadyBoundException ex) {
            log.error("already bound", ex);
        } catch (Exception ex) {
            log.error(new StringBuffer("exception in createTopic: ").append(ex)
                    .toString());
            throw ex;
        }
    }

    /**
     * Same flow as createTopic, but it binds a QueueImpl.
     */
    public void createQueue(String jndiName, String options) throws Exception {
        try {
            Properties prop = parseOptions(options);
            String name = prop.getProperty("name");
            if (name == null)
                name = jndiName;
            if (log.isDebugEnabled()) {
                log.debug(new StringBuffer("createQueue: ").append(jndiName)
                        .append("=").append(name).toString());
            }
            Queue t = new QueueImpl(name);
            getNamingService().bind(jndiName, t);
        } catch (NameAlreadyBoundException ex) {
            log.error("already bound", ex);
        } catch (Exception ex) {
            log.error(new StringBuffer("exception in createQueue: ").append(ex)
                    .toString());
            throw ex;
        }
    }

    /**
     * A RuntimeException from the lookup cast or from the provider is only logged, and the name is
     * still unbound. A NamingException from the lookup propagates and skips the unbind.
     */
    public void removeDestination(String jndiName) throws NamingException,
            JMSException {
        log.debug(new StringBuffer("INVOKE removeDestination ").append(jndiName)
                .toString());
        try {
            DestinationImpl dest = (DestinationImpl) getNamingService().lookup(
                    jndiName);
            provider.removeDestination(dest);
        } catch (RuntimeException ex) {
            log.error("removing destination", ex);
        }
        getNamingService().unbind(jndiName);
        log.debug("NORMAL");
    }

    /**
     * The "provider", "user", "password" and "clientId" options configure the factory. provider
     * defaults to this kernlet's provider JNDI name, user and password fall back to fixed
     * defaults, and clientId stays null when absent. The password is masked in the log. An
     * existing binding is logged and left alone, and on that path the success message is skipped.
     */
    public void createTopicConnectionFactory(String jndiName, String options)
            throws Exception {
        if (log.isDebugEnabled()) {
            log.debug(new StringBuffer(
                    "JMS:: createTopicConnectionFactory ").append(jndiName)
                    .toString());
        }
        try {
            Properties prop = parseOptions(options);
            // The default argument is evaluated even when the option is given, so this line needs
            // doStart to have created the provider.
            String providerName = prop.getProperty("provider", provider.getJndiName());
            String user = prop.getProperty("user", "j2ee");
            String pass = prop.getProperty("password", "j2ee");
            String clientID = prop.getProperty("clientId");
            log.debug("createTopicConnectionFactory");
            log.debug(new StringBuffer(" user     =").append(user).toString());
            log.debug(" pass     =****");
            log.debug(new StringBuffer(" clientID =").append(clientID)
                    .toString());
            TopicConnectionFactoryImpl connectionFactory;
            connectionFactory = new TopicConnectionFactoryImpl(providerName,
                    user, pass);

            ((ConnectionFactoryImpl) connectionFactory).setPublicName(jndiName);
            ((ConnectionFactoryImpl) connectionFactory).setClientID(clientID);
            getNamingService().bind(jndiName, connectionFactory);
        } catch (NameAlreadyBoundException ex) {
            log.error("already bound", ex);
            return;
        } catch (Exception ex) {
            log
                    .error(new StringBuffer(
                            "exception in createTopicConnectionFactory: ")
                            .append(ex).toString());
            throw ex;
        }
        log.debug(new StringBuffer("successful bind ").append(jndiName)
                .toString());
    }

    /**
     * Same flow as createTopicConnectionFactory, but it builds a QueueConnectionFactoryImpl.
     */
    public void createQueueConnectionFactory(String jndiName, String options)
            throws Exception {
        if (log.isDebugEnabled()) {
            log.debug(new StringBuffer(
                    "JMS:: createQueueConnectionFactory ").append(jndiName)
                    .toString());
        }
        try {
            Properties prop = parseOptions(options);
            String providerName = prop.getProperty("provider", provider.getJndiName());
            String user = prop.getProperty("user", "j2ee");
            String pass = prop.getProperty("password", "j2ee");
            String clientID = prop.getProperty("clientId");
            log.debug("createQueueConnectionFactory");
            log.debug(new StringBuffer(" user     =").append(user).toString());
            log.debug(" pass     =****");
            log.debug(new StringBuffer(" clientID =").append(clientID)
                    .toString());
            QueueConnectionFactoryImpl connectionFactory;
            connectionFactory = new QueueConnectionFactoryImpl(providerName,
                    user, pass);

            ((ConnectionFactoryImpl) connectionFactory).setPublicName(jndiName);
            ((ConnectionFactoryImpl) connectionFactory).setClientID(clientID);
            getNamingService().bind(jndiName, connectionFactory);
        } catch (NameAlreadyBoundException ex) {
            log.error("already bound", ex);
            return;
        } catch (Exception ex) {
            log
                    .error(new StringBuffer(
                            "exception in createQueueConnectionFactory: ")
                            .append(ex).toString());
            throw ex;
        }
        log.debug(new StringBuffer("successful bind ").append(jndiName)
                .toString());
    }

    /**
     * Unlike removeDestination, this makes no provider call; only the binding is removed.
     */
    public void removeConnectionFactory(String jndiName) throws Exception {
        if (log.isDebugEnabled()) {
            log.debug(new StringBuffer("unbind connection factory: ").append(jndiName)
                      .toString());
        }
        getNamingService().unbind(jndiName);
    }

    /**
     * Delegates to the provider's table creation, which doStart already runs once during start.
     */
    public void initializeDatabase() throws Exception {
        provider.initDatabase();
    }

	protected void doConfigure() throws KernletConfigurationException {
	}

    /**
     * Keyed by destination name. put replaces an earlier object stored under the same name, and
     * get returns null for an unknown name.
     */
    Map destinationMOMap = new HashMap();

    public void setDestinationMO(String name, JMSDestinationMO mo) {
        destinationMOMap.put(name, mo);
    }

    public JMSDestinationMO getDestinationMO(String name) {
        return (JMSDestinationMO) destinationMOMap.get(name);
    }

}
