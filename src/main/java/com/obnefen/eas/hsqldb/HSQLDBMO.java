/*
 * Managed object that keeps only a reference to an HSQLDB kernlet and passes every port, enabled
 * and address get or set straight to it. Registration with the MBean server is left to the
 * superclass constructor, whose exceptions this constructor passes on.
 */
package com.obnefen.eas.hsqldb;

import com.obnefen.eas.api.management.servermodel.AbstractJ2EEManagedObject;

import java.rmi.RemoteException;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

public class HSQLDBMO extends AbstractJ2EEManagedObject implements HSQLDBMOMBean {

    protected HSQLDBKernlet kernlet;


    public HSQLDBMO(MBeanServer mbeanServer, ObjectName objectName, HSQLDBKernlet kernlet)
            throws NotCompliantMBeanException,

            InstanceAlreadyExistsException, MBeanRegistrationException, RemoteException {

        super(mbeanServer, objectName);


        // Every accessor below dereferences this field, so a null kernlet makes each of them throw
        // NullPointerException.
        this.kernlet = kernlet;

    }


    /**
     * The port is not checked here, so the kernlet's setter decides which values it accepts.
     */
    public void setPort(int port) {
        kernlet.setPort(port);
    }


    public int getPort() {

        return kernlet.getPort();
    }


    public void setEnabled(boolean enabled) {

        kernlet.setEnabled(enabled);

    }


    public boolean isEnabled() {
        return kernlet.isEnabled();
    }


    public void setAddress(String address) {
        kernlet.setAddress(address);
    }


    public String getAddress() {
        return kernlet.getAddress();
    }
}
