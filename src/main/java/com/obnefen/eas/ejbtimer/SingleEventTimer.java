/*
 * One-shot timer: schedule runs its task once at the expiration date, and on expiry the timer asks
 * the container timer manager to remove it.
 */
package com.obnefen.eas.ejbtimer;

import com.obnefen.eas.ejb.api.EjbID;

import java.io.Serializable;
import java.util.Date;

class SingleEventTimer extends AbstractTimerImpl {

    public SingleEventTimer(ContainerTimerManager cmt, String appName, EjbID ejbId,
            long timerId, Serializable info, Date expiration) {
        super(cmt, appName, ejbId, timerId, expiration, info);
    }

    protected void schedule() {
        super.jreTimer.schedule(getTimerTask(), super.expiration);

    }


    synchronized void timerExpired() {
        super.cmt.removeTimer(this);
    }

}
