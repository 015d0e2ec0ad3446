package com.obnefen.eas.orb;

import com.obnefen.eas.api.management.model.J2EEManagedObject;

/**
 * Management interface of the ORB resource: the thread pools the ORB takes its threads from.
 */
public interface ORBResourceMOMBean extends J2EEManagedObject {

    String getThreadPoolName();

    void setThreadPoolName(String threadPoolName);

    String getAcceptorThreadPoolName();

    void setAcceptorThreadPoolName(String acceptorThreadPoolName);
}
