/*
 * One version of one application on a server's system, with a flag telling whether it is the
 * active version; its fields here feed only toString.
 */
package com.obnefen.eas.domainmanager.applicationrepository;

import com.obnefen.eas.api.applicationrepository.ApplicationRepositoryEntry;
import com.obnefen.eas.api.applicationrepository.DeploymentTarget;

/**
 * One version of an application in the repository.
 */
public class ApplicationRepositoryEntryImpl implements ApplicationRepositoryEntry
{
    private DeploymentTarget deploymentTarget;
    private String name;
    private String version;
    private boolean active;

    public ApplicationRepositoryEntryImpl(DeploymentTarget deploymentTarget, String name, String version, boolean active)
    {
        this.deploymentTarget = deploymentTarget;
        this.name = name;
        this.version = version;
        this.active = active;
    }

    public String toString()
    {
        // Example: server "srv", system "sys", app "shop", version "3", active gives "srv/sys/shop
        // 3 (active)".
        return deploymentTarget.getServerName() + "/" + deploymentTarget.getSystemContainerName() + "/" + name
                + " " + version + (active ? " (active)" : "");
    }
}
