/*
 * Bootstrap context handed to resource adapters: it lazily creates one work manager and one XA
 * terminator bound to the kernlet, and issues daemon timers that cancelTimers can stop.
 */
package com.obnefen.eas.connector.kernlet;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Timer;

import javax.resource.spi.BootstrapContext;
import javax.resource.spi.XATerminator;
import javax.resource.spi.work.WorkManager;

public class DefaultBootstrapContext implements BootstrapContext{
	
	private ConnectorArchitectureKernlet kernlet;
	private WorkManager workManager;
	private XATerminator xaTerminator;
	
	public DefaultBootstrapContext(ConnectorArchitectureKernlet kernlet){
		this.kernlet = kernlet;
	}

	public synchronized WorkManager getWorkManager(){
		if(workManager == null){
			workManager = new DefaultWorkManager(kernlet);
		}
		return workManager;
	}
	
	public XATerminator getXATerminator(){
		if(xaTerminator == null){
			xaTerminator = new DefaultXATerminator(kernlet);
		}
		return xaTerminator;
	}
	
	
	/**
	 * Weak references let timers the adapters drop be garbage-collected; createTimer prunes
	 * cleared entries.
	 */
	List timers = new LinkedList();
	
	public synchronized Timer createTimer(){
		// housekeeping step, check if any references is now null.
		ListIterator it = timers.listIterator();
		while(it.hasNext()){
			Reference ref = (Reference) it.next();
			if(ref.get() == null)
				it.remove();
		}
		// createTimer
		Timer timer = new Timer(true);	// daemon flag.
		timers.add(new WeakReference(timer));
		return timer;
	}
	
	synchronized void cancelTimers(){
		for (int i = 0; i < timers.size(); i++) {
			Reference ref = (Reference) timers.get(i);
			Timer timer = (Timer) ref.get();
			if(timer != null){
				timer.cancel();
			}
		}
		// Cancelled timers are forgotten; timers created later go into the fresh list.
		timers = new ArrayList();
	}

	
}
