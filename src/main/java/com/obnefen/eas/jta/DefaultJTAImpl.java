package com.obnefen.eas.jta;

import com.obnefen.eas.api.management.servermodel.J2EEResourceImpl;
import com.obnefen.eas.api.management.servermodel.JTAStatsImpl;

import java.rmi.RemoteException;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;
import javax.management.j2ee.statistics.Stats;

/**
 * The JTA resource managed object the JTAKernlet registers. Settings go to the kernlet, which
 * keeps them in its preferences; the statistics are sampled from the kernlet's counters.
 */
public class DefaultJTAImpl extends J2EEResourceImpl implements DefaultJTAImplMBean {

    protected transient JTAKernlet kernlet;

    protected KernletStats jtaStats = new KernletStats();

    /** Sampled from the kernlet's counters; travels (serialized) without the kernlet. */
    static class KernletStats extends JTAStatsImpl {
        transient JTAKernlet kernlet;

        protected void sampleActiveCount() {
            activeCount.update(kernlet.getActiveCount());
        }

        protected void sampleCommittedCount() {
            committedCount.update(kernlet.getCommittedCount());
        }

        protected void sampleRolledbackCount() {
            rolledbackCount.update(kernlet.getRolledbackCount());
        }
    }

    public DefaultJTAImpl(MBeanServer mbeanServer, ObjectName objectName, JTAKernlet kernlet)
        throws NotCompliantMBeanException, InstanceAlreadyExistsException,
               MBeanRegistrationException, RemoteException {
        super(mbeanServer, objectName);
        this.kernlet = kernlet;
        jtaStats.kernlet = kernlet;
    }

    public String getTMName() {
        return kernlet.getTm_name();
    }

    public void setTMName(String name) {
        kernlet.setTm_name(name);
    }

    public int getDefaultTransactionTimeout() {
        return kernlet.getDefaultTransactionTimeout();
    }

    public void setDefaultTransactionTimeout(int seconds) {
        kernlet.setDefaultTransactionTimeout(seconds);
    }

    public Stats getStats() throws RemoteException {
        jtaStats.update();
        return jtaStats;
    }

    public boolean isStatisticsProvider() throws RemoteException {
        return true;
    }
}
