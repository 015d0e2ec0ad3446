/*
 * Undoes a timer cancel on rollback by reactivating and rescheduling the timer.
 */
package com.obnefen.eas.ejbtimer;

class CancelTimerTxSynchronization extends TimerTxSynchronization {

	public CancelTimerTxSynchronization(AbstractTimerImpl timerImpl) {
		super(timerImpl);
	}

	
	protected void handleRollback() {
		// reschedule uses a new task, since a cancelled TimerTask cannot be rescheduled.
		super.timerImpl.reschedule();
	}
	
}
