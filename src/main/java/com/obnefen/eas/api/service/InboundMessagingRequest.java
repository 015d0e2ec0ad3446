package com.obnefen.eas.api.service;

/**
 * Holds information about an inbound connection to a Resource Adapter.
 */
public class InboundMessagingRequest {
	
	/**
	 * The id as defined by the Resource Adapter. 
	 */
	private String resourceAdapterName;
	/**
	 * Plain holder. Both fields stay null until set, and nothing ties messagingType to the adapter
	 * name.
	 */
	private Class messagingType;
	
	public Class getMessagingType() {
		return messagingType;
	}
	
	public void setMessagingType(Class messagingType) {
		this.messagingType = messagingType;
	}
	
	public String getResourceAdapterName() {
		return resourceAdapterName;
	}
	
	public void setResourceAdapterName(String resourceAdapterName) {
		this.resourceAdapterName = resourceAdapterName;
	}
}
