package com.obnefen.eas.ejbtimer;

import javax.transaction.Synchronization;

/**
 * Simple Synchronization proxy that allows instances to listens to the outcome of a BMT/CMT tx.
 * 
 * Default empty implementations for methods.
 * 
 *
 * 
 */
abstract class TimerTxSynchronization implements Synchronization {

    /**
     * This is the instance of the timer implementation (Timer instance) that we want to
     * delegate calls to. This ref. is typically set when the proxy is instantiated.
     */
    protected AbstractTimerImpl timerImpl;

    /**
     * Constructor
     */
    public TimerTxSynchronization(AbstractTimerImpl timerImp) {
        this.timerImpl = timerImp;
    }

    /**
     * Final and empty, so subclasses can act only after the outcome is known.
     */
    public final void beforeCompletion() {
    };

    /*
     * This method decides what to do on commit/rollback of a tx. 
     * The calls are delegated to "overrideable" methods eg. the handleRollback
     * etc.
     * 
     */
    public final void afterCompletion(int status) {
        // Any status other than STATUS_COMMITTED, including unknown, counts as rollback.
        if (status == javax.transaction.Status.STATUS_COMMITTED)
            handleCommit();
        else
            handleRollback();
    }

    /**
     * Default action on commit. This should be overridden in subclasses if some
     * action is a needed on commit.
     * 
     */
    protected void handleCommit() {
    };

    /**
     * Default action on rollback. This should be overridden in subclasses if some
     * action is a needed on rollback.
     */
    protected void handleRollback() {
    }
}
