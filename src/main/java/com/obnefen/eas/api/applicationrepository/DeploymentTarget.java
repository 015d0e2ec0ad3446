package com.obnefen.eas.api.applicationrepository;

import java.io.Serializable;

/**
 * Where an application is deployed: a system container on a server. It is an argument of the
 * application repository's MBean operations, so it travels to the server serialized.
 */
public interface DeploymentTarget extends Serializable {
	String getServerName();
	String getSystemContainerName();
}
