package com.obnefen.eas.jta;

import com.obnefen.eas.api.management.model.J2EEManagedObject;

import java.rmi.RemoteException;

import javax.management.j2ee.statistics.Stats;

/**
 * Management interface of the JTA resource (j2eeType=JTAResource): the name the transaction
 * manager is bound under, the default transaction timeout, and the transaction counts.
 */
public interface DefaultJTAImplMBean extends J2EEManagedObject {

    String getTMName();

    /**
     * Null or "null" unbinds the name from the preferences.
     */
    void setTMName(String name);

    int getDefaultTransactionTimeout();

    void setDefaultTransactionTimeout(int seconds);

    Stats getStats() throws RemoteException;
}
