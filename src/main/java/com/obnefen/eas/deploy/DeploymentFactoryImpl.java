/*
 * Accepts only URIs that start with TargetImpl.URI_PREFIX. Both manager methods build a
 * DeploymentManagerImpl and differ only in the credentials passed and the disconnected flag.
 */
package com.obnefen.eas.deploy;

import com.obnefen.eas.util.Util;

import javax.enterprise.deploy.shared.factories.DeploymentFactoryManager;
import javax.enterprise.deploy.spi.DeploymentManager;
import javax.enterprise.deploy.spi.exceptions.DeploymentManagerCreationException;
import javax.enterprise.deploy.spi.factories.DeploymentFactory;

/**
 * The JSR-88 deployment factory for URIs
 * <code>deployer:obnefen:&lt;host&gt;/&lt;domain&gt;/&lt;server&gt;/&lt;system&gt;</code>. Loading the class
 * registers it with the DeploymentFactoryManager.
 */
public class DeploymentFactoryImpl implements DeploymentFactory
{
    /**
     * Runs once, when the class is initialized, so the class must be loaded (for example through
     * Class.forName) before the DeploymentFactoryManager can offer this factory.
     */
    static
    {
        DeploymentFactoryManager.getInstance().registerDeploymentFactory(new DeploymentFactoryImpl());
    }

    public boolean handlesURI(String uri)
    {
        // A null URI gives false rather than an exception.
        return uri != null && uri.startsWith(TargetImpl.URI_PREFIX);
    }

    public DeploymentManager getDeploymentManager(String uri, String username, String password) throws DeploymentManagerCreationException
    {
        return new DeploymentManagerImpl(uri, username, password, false);
    }

    public DeploymentManager getDisconnectedDeploymentManager(String uri) throws DeploymentManagerCreationException
    {
        // A disconnected manager gets no credentials and the flag true.
        return new DeploymentManagerImpl(uri, null, null, true);
    }

    public String getDisplayName()
    {
        return "Obnefen EAS";
    }

    public String getProductVersion()
    {
        return Util.getVersion();
    }
}
