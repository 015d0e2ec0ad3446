package com.obnefen.eas.orb;

/**
 * Management interface of the ORB resource: the thread pools the ORB takes its threads from.
 */
public interface ORBResourceMOMBean {

    String getThreadPoolName();

    void setThreadPoolName(String threadPoolName);

    String getAcceptorThreadPoolName();

    void setAcceptorThreadPoolName(String acceptorThreadPoolName);
}
