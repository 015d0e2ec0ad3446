/*
 * Creates, lists and removes EJB timers, each tied to a container id, an application id and an
 * ObjectID, and reports events to registered listeners. The createTimer overloads cover an
 * absolute Date with or without a repeat interval, and a relative timeout or initial duration with
 * or without an interval. removeTimers(Object) takes only an application id.
 */
package com.obnefen.eas.api.service;

import com.obnefen.eas.api.comm.ObjectID;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;

import javax.ejb.Timer;

public interface EjbTimerService {
	
	/**
	 * Add a listener to this service used for event callbacks.
	 */
	void addEjbTimerServiceListener(EjbTimerServiceListener listener);
	
	/**
	 * Remove a listener.
	 * @param listener
	 * @see #addEjbTimerServiceListener
	 */
	void removeEjbTimerServiceListener(EjbTimerServiceListener listener);
	
	Timer createTimer(Object containerId, String appId, ObjectID oid, Date expiration, long interval, Serializable info);
	
	Timer createTimer(Object id, String contextId, ObjectID oid, Date expiration, Serializable info); 
	
	Timer createTimer(Object containerId, String appId, ObjectID oid, long timeout, Serializable info);
	
	Timer createTimer(Object containerId, String appId, ObjectID oid, long initialDuration, long interval, Serializable info);

	Collection getTimers(Object containerId, String appId, ObjectID oid);
	
	void removeTimers(Object containerId, String appId, ObjectID oid);
	
	void removeTimers(Object appId);
}
