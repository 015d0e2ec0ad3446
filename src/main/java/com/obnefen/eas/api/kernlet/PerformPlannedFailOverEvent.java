/*
 * Kernlet event carrying, besides its source, an array of allowed replication servers for a
 * planned fail-over.
 */
package com.obnefen.eas.api.kernlet;

import com.obnefen.kernlet.KernletEvent;

public class PerformPlannedFailOverEvent extends KernletEvent {

	protected String [] allowedReplicationServers;
	
    public PerformPlannedFailOverEvent(Object source, String [] allowedReplicationServers ) {
        super(source);
        // Kept by reference; callers share the array.
        this.allowedReplicationServers = allowedReplicationServers;
    }
    
    public String [] 	getAllowedReplicationServers () {
    	return allowedReplicationServers;
    }

}
