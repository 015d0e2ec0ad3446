package com.obnefen.eas.ejbtimer;

/**
 * This {@link javax.transaction.Synchronization} implementation is called from a
 * {@link com.obnefen.eas.api.service.EjbTimerService#createTimer(Object,String,ObjectID,Date,Serializable)}
 * method.
 * 
 * If the transaction is rolled back the created timer will be canceled.
 */
class CreateTimerTxSynchronization extends TimerTxSynchronization 
{
    /**
     * Sole constructor.
     * 
     * @param timerImpl the timer implementation
     */
    public CreateTimerTxSynchronization(AbstractTimerImpl timerImpl) 
    {
        super(timerImpl);
    }
    
	/*
	 * (Non-javadoc)
	 * @see com.obnefen.eas.ejbtimer.TimerTxSynchronization#handleRollback()
	 */
    protected void handleRollback() 
    {
        // The timer was created inside the transaction being rolled back, so it is cancelled and
        // does not outlive it.
        super.timerImpl.cancel();
    }
}
