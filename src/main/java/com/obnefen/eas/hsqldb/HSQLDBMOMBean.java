/*
 * Exposes the embedded database's port, enabled flag and address to management; HSQLDBKernlet has
 * matching accessors that store each value for the next start.
 */
package com.obnefen.eas.hsqldb;

import com.obnefen.eas.api.management.model.J2EEManagedObject;

/**
 * Management interface of the embedded database (j2eeType=EmbeddedDB,name=hypersonic).
 */
public interface HSQLDBMOMBean extends J2EEManagedObject
{
    public void setPort(int port);

    public int getPort();

    public void setEnabled(boolean enabled);

    public boolean isEnabled();

    public void setAddress(String address);

    public String getAddress();
}
