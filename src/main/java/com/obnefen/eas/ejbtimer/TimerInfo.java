/*
 * Plain holder for a timer's state: container, application name, EJB id, timer id, expiration,
 * repeat interval and info payload, each with a getter and setter that do no checks or copying.
 */
package com.obnefen.eas.ejbtimer;

import com.obnefen.eas.ejb.api.EjbID;

import java.io.Serializable;
import java.util.Date;

/**
 * 
 * Data holder for the state of a timer.
 *
 * 
 */
public class TimerInfo {

    private String containerID;
    private String appName;
    private EjbID ejbId;
    /**
     * Stays 0 until setTimerId is called.
     */
    private long timerId;
    /**
     * Holds the caller's own Date object, so later changes to that Date show through
     * getExpiration.
     */
    private Date expiration;
    /**
     * Stays 0 when setInterval is never called.
     */
    private long interval;
    /**
     * Stored as the same object reference that was passed in.
     */
    private Serializable info;

    public void setContainerID(String containerID) {
        this.containerID = containerID;       
    }

    public String getContainerID() {
       return containerID;
    }


    public void setAppName(String appName) {
        this.appName = appName;        
    }

    public String getAppName() {
        return this.appName;
    }



    public void setEjbId(EjbID ejbId) {
        this.ejbId = ejbId;        
    }

    public EjbID getEjbId() {
        return this.ejbId;
    }


    public void setTimerId(long timerId) {
        this.timerId = timerId;        
    }

    public long getTimerId() {
        return this.timerId;
    }



    public void setExpiration(Date expiration) {
        this.expiration = expiration;        
    }

    public Date getExpiration() {
        return this.expiration;
    }



    public void setInterval(long interval) {
        this.interval = interval;        
    }

    public long getInterval() {
        return this.interval;
    }

    public void setInfo(Serializable info) {
        this.info = info;
    }

    public Serializable getInfo() {
        return this.info;
    }

}
