/*
 * Registers itself in its bean context as provider of TransactionManager and UserTransaction, but
 * builds the JTATransactionManager lazily, on the first getService call. That build locates a
 * TransactionFactory, identifies the ORB through TSIdentification, and hands the manager to the
 * ORB's TransactionCurrent when that object is a CurrentImpl. When tm_name is set, it also rebinds
 * the manager under that name. Synchronized callbacks keep active, committed and rolled-back
 * transaction counts. On each start a management object is registered, and it is unregistered on
 * stop, except when running as a client container.
 */
package com.obnefen.eas.jta;

import com.obnefen.eas.api.container.NamingService;
import com.obnefen.eas.api.container.OrbService;
import com.obnefen.eas.api.service.J2EEManagementService;
import com.obnefen.eas.util.AbstractEASKernlet;
import com.obnefen.kernlet.KernletInitException;
import com.obnefen.kernlet.KernletStartException;
import com.obnefen.kernlet.KernletStopException;
import com.obnefen.util.ClientUtil;

import java.beans.beancontext.BeanContextServiceProvider;
import java.beans.beancontext.BeanContextServices;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TooManyListenersException;

import javax.management.ObjectName;
import javax.naming.NamingException;
import javax.transaction.TransactionManager;
import javax.transaction.UserTransaction;

import org.apache.log4j.Category;
import org.omg.CORBA.ORB;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.CORBA.TSIdentification;
import org.omg.CosTransactions.Current;
import org.omg.CosTransactions.TransactionFactory;
import org.omg.CosTransactions.TransactionFactoryHelper;

/**
 * Provides local JTA (javax.transaction) access for applications in the container
 * associated with this kernlet.
 */
public class JTAKernlet extends AbstractEASKernlet implements BeanContextServiceProvider {

    static Category log = Category.getInstance(JTAKernlet.class.getName());

    /**
     * Stays null until lazy_init builds the manager. Once it is non-null, lazy_init returns at
     * once and getService hands it out.
     */
    private JTATransactionManager _manager = null;
    /**
     * Name looked up through the naming service, used only as the last fallback in
     * getTransactionFactory.
     */
    String jts_name;

    String current_jts_name;
    /**
     * When non-null, lazy_init rebinds the manager under this name. Null means no binding.
     */
    String tm_name;

    int defaultTransactionTimeout = 600;

    /**
     * Cached by getTransactionFactory. A null value makes the next call repeat the full lookup.
     */
    TransactionFactory factory;

    /**
     * Changed only inside the synchronized transaction callbacks. The getters read them without a
     * lock.
     */
    int activeCount;
    int commitedCount;
    int rolledbackCount;

    public final static String DEFAULT_COSTX_FACTORY_NAME = "com/obnefen/JTS";

    public JTAKernlet() {
        setRunLevel(6);
        setName("Acme JTA Service");

        jts_name = DEFAULT_COSTX_FACTORY_NAME;
    }

    /**
     * The defaults match the constructor's, so missing keys keep the default factory name and 600.
     * A missing TMName leaves tm_name null, so no binding is made.
     */
    protected void doConfigure() {
        jts_name = preferences.get("JTSName", DEFAULT_COSTX_FACTORY_NAME);
        tm_name = preferences.get("TMName", null);
        defaultTransactionTimeout = preferences.getInt("DefaultTransactionTimeout", 600);
    }

    public void setJTSName(String name) {
        jts_name = name;
    }

    public int getDefaultTransactionTimeout() {
        return defaultTransactionTimeout;
    }

    /** The timeout is also stored in preferences. */
    public void setDefaultTransactionTimeout(int seconds) {
        // The value is also written to preferences, so a later doConfigure reads the same value
        // back.
        this.defaultTransactionTimeout = seconds;
        if (preferences != null) {
            preferences.putInt("DefaultTransactionTimeout", seconds);
        }
    }

    /**
     * Tries three sources in order: a TransactionFactory service from the bean context, the ORB's
     * "TransactionFactory" initial reference, then a naming lookup of jts_name. Failures from the
     * first two are swallowed so the next source is tried, while a naming failure is logged.
     */
    public TransactionFactory getTransactionFactory() {
        if (factory != null) {
            return factory;
        } else {
            BeanContextServices bcs = (BeanContextServices) getBeanContext();
            try {
                factory = (TransactionFactory) bcs.getService(this,
                        this,
                        TransactionFactory.class,
                        null,
                        this);
            } catch (TooManyListenersException ex) {
            }
            // A local service is cached and returned without touching the ORB.
            if (factory != null) {
                log.debug("*** FOUND LOCAL TransactionFactory ***");
                return factory;
            } else {

                org.omg.CORBA.Object factory_ref = null;
                if (factory_ref == null) {
                    OrbService os = getOrbService();
                    try {
                        factory_ref = os.getOrb().resolve_initial_references("TransactionFactory");
                    } catch (InvalidName ex) {
                    }
                }

                if (factory_ref == null) {
                    // fall back to the naming service
                    NamingService ns = getNamingService();
                    try {
                        factory_ref = (org.omg.CORBA.Object) ns.cossLookup(jts_name);
                    } catch (NamingException ex) {
                        log.error("getTransactionFactory, looking up:" + jts_name, ex);
                    }
                }
                // When every source failed, factory_ref is still null, factory ends up null, and
                // the next call searches again.
                factory = TransactionFactoryHelper.narrow(factory_ref);
                return factory;
            }

        }
    }

    /**
     * Only registers this kernlet as the provider. No manager is built here, because getService
     * triggers lazy_init on demand.
     */
    public void doInit()
            throws KernletInitException {

        BeanContextServices bcs = (BeanContextServices) getBeanContext();
        bcs.addService(TransactionManager.class, this);

        bcs = (BeanContextServices) getBeanContext();
        bcs.addService(UserTransaction.class, this);
    }

    /**
     * The factory must exist before the manager is constructed. A missing factory or
     * TSIdentification throws KernletInitException before _manager is assigned, so the next
     * getService tries again.
     */
    void lazy_init()
            throws KernletInitException {
    	if(_manager!=null) {
    		return;
    	}
        OrbService os = getOrbService();
        ORB orb = os.getOrb();

        try {
            TSIdentification tid =
                    (TSIdentification) orb.resolve_initial_references("TSIdentification");

            getTransactionFactory();
            if (factory == null) {
                throw new KernletInitException(this, null, "No TransactionFactory");
            }

            _manager = new JTATransactionManager(this, factory, orb, os.getRootPoa());

            _manager.identifyORB(orb, tid, null);

            Current current = (Current) orb.resolve_initial_references("TransactionCurrent");

            // The manager is wired into the TransactionCurrent only when the ORB returns this
            // package's CurrentImpl. Any other Current is left untouched.
            if (current instanceof CurrentImpl) {
                ((CurrentImpl) current).setTransactionManager(_manager);
            }

        } catch (InvalidName ex) {
            throw new KernletInitException(this, ex, "No TSIdentification: ");
        }

        // rebind replaces whatever is already bound under tm_name. A NamingException is turned
        // into a KernletInitException.
        if (tm_name != null) {
            try {
                NamingService nameService = getNamingService();
                nameService.rebind(tm_name, _manager);
            } catch (NamingException ex) {
                throw new KernletInitException(this, ex, "Could not bind transaction manager to \"" + tm_name + "\"");
            }
        }

        if (factory == null) {
            log.error("cannot locate TransactionFactory");
        }
    }

    @Override
    protected TransactionManager getTransactionManager() {
        return super.getTransactionManager();
    }

    /**
     * In a client container, both the constructor and the hooks return early, leaving
     * managementService and jtaMO null.
     */
    class ManagementHelper {

        J2EEManagementService managementService;
        DefaultJTAImpl jtaMO;

        ManagementHelper() {
            if (ClientUtil.isRunningAsClientContainer()) {
                // Do not expose missing MBeanServer on client environments...
                return;
            }

            this.managementService = JTAKernlet.this.getJ2EEManagementService();
        }

        void kernletWillStart() {

            if (ClientUtil.isRunningAsClientContainer()) {
                // Do not expose missing MBeanServer on client environments...
                return;
            }

            try {

                String serverName = managementService.getServerNamePart();
                String jtaName = com.obnefen.eas.api.management.servermodel.Util.createJTAName("JTA", serverName, null);
                // Any failure, including a bad ObjectName, is logged and leaves jtaMO null, so
                // start continues.
                this.jtaMO = new DefaultJTAImpl(managementService.getMBeanServer(), new ObjectName(jtaName), JTAKernlet.this);
            } catch (Exception e) {
                log.error("Failed to create JTA Management Object", e);
            }
        }

        void kernletWillStop() {

            if (ClientUtil.isRunningAsClientContainer()) {
                // Do not expose missing MBeanServer on client environments...
                return;
            }

            try {
                // If start never created jtaMO, the resulting NullPointerException is caught here
                // and logged like any other failure.
                this.jtaMO.unregister();
            } catch (Exception e) {
                log.error("Failed to unregister JTA with J2EEManagementService", e);
            }
        }
    }
    protected ManagementHelper managementHelper;

    protected void doStart()
            throws KernletStartException {

        super.doStart();
        // A new helper is built on every start. doStop relies on this field having been set by
        // doStart.
        this.managementHelper = new ManagementHelper();
        this.managementHelper.kernletWillStart();
    }

    protected void doStop()
            throws KernletStopException {

        super.doStop();
        this.managementHelper.kernletWillStop();
    }

    public Iterator getCurrentServiceSelectors(BeanContextServices bcs, Class serviceClass) {
        // No selectors are offered, so requestors always get an empty iterator.
        return new ArrayList().iterator();
    }

    //Gets a service object on behalf of a requestor service in a specific context.
    public Object getService(BeanContextServices bcs,
                             Object requestor,
                             Class serviceClass,
                             Object serviceSelector) {
        // When initialization fails, the exception is logged and null is returned. Initialization
        // is attempted again on the next request.
        try {
            lazy_init();
        } catch (KernletInitException ex) {
            log.error("getService, transaction service initialization failed", ex);
        }
        return _manager;
    }

    //Releases a service object
    public void releaseService(BeanContextServices bcs, Object requestor, Object service) {
    }

    synchronized void transactionBegin() {
        activeCount++;
    }

    /**
     * Each commit or rollback decrements activeCount, so it equals the transactions begun minus
     * those finished. For example, 3 begins, 1 commit and 1 rollback leave 1.
     */
    synchronized void transactionCommitted() {
        activeCount--;
        commitedCount++;
    }

    synchronized void transactionRolledback() {
        activeCount--;
        rolledbackCount++;
    }

    public long getCommittedCount() {
        return commitedCount;
    }

    public long getRolledbackCount() {
        return rolledbackCount;
    }

    public long getActiveCount() {
        return activeCount;
    }

    public ORB getOrb() {
        return getOrbService().getOrb();
    }

    public String getTm_name() {
        return tm_name;
    }

    /**
     * A null tm_name or the literal string "null" removes the TMName key, so the next doConfigure
     * reads null and no binding is made.
     */
    public void setTm_name(String tm_name) {
        this.tm_name = tm_name;
        if (preferences != null) {
            if (tm_name != null && !"null".equals(tm_name)) {
                preferences.put("TMName", tm_name);
            } else {
                preferences.remove("TMName");
            }
        }

    }
}
