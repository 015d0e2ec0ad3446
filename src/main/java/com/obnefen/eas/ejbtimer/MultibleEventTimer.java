/*
 * Repeating timer: schedule starts it at a fixed rate from its expiration date, and each expiry of
 * a timer not yet removed moves the stored expiration forward and hands the timer to the manager's
 * updateTimer.
 */
package com.obnefen.eas.ejbtimer;

import com.obnefen.eas.ejb.api.EjbID;

import java.io.Serializable;
import java.util.Date;

class MultibleEventTimer extends AbstractTimerImpl {
    long intervalDuration;


    public MultibleEventTimer(ContainerTimerManager cmt, String appName, EjbID ejbId,
                              long timerId, Serializable info, Date initialExpiration, long intervalDuration) {
        super(cmt, appName, ejbId, timerId, initialExpiration, info);
        this.intervalDuration = intervalDuration;
    }

    long getInterval(){
        return intervalDuration;
    }
    
    synchronized void timerExpired() {
        if (!super.removed) {
            // Adds one interval to the previous expiration, not to the current time: an expiration
            // of 1000 ms with an interval of 500 becomes 1500.
            setExpiration(new Date(getExpiration().getTime() + getInterval()));
            super.cmt.updateTimer(this);
        }
    }

    protected void schedule() {
        super.jreTimer
                .scheduleAtFixedRate(getTimerTask(), super.expiration, intervalDuration);

    }

}
