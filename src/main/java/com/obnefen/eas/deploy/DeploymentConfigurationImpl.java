/*
 * Wraps a DeployableObject and hands it back unchanged. Every bean and archive operation throws at
 * once with the message "Not supported", so nothing is read from or written to the given streams.
 */
package com.obnefen.eas.deploy;

import java.io.InputStream;
import java.io.OutputStream;

import javax.enterprise.deploy.model.DDBeanRoot;
import javax.enterprise.deploy.model.DeployableObject;
import javax.enterprise.deploy.spi.DConfigBean;
import javax.enterprise.deploy.spi.DConfigBeanRoot;
import javax.enterprise.deploy.spi.DeploymentConfiguration;
import javax.enterprise.deploy.spi.exceptions.BeanNotFoundException;
import javax.enterprise.deploy.spi.exceptions.ConfigurationException;

/**
 * The configuration of a deployable object. The server's configuration of a module is its
 * obnefen-app-conf.xml, given to distribute as the deployment plan; no configuration beans are
 * offered.
 */
public class DeploymentConfigurationImpl implements DeploymentConfiguration
{
    /**
     * Set once by the constructor and returned as given, null included.
     */
    protected DeployableObject deployableObject;

    public DeploymentConfigurationImpl(DeployableObject deployableObject)
    {
        this.deployableObject = deployableObject;
    }

    public DeployableObject getDeployableObject()
    {
        return deployableObject;
    }

    public DConfigBeanRoot getDConfigBeanRoot(DDBeanRoot bean) throws ConfigurationException
    {
        throw new ConfigurationException("Not supported");
    }

    public void removeDConfigBean(DConfigBeanRoot bean) throws BeanNotFoundException
    {
        // Throws BeanNotFoundException rather than ConfigurationException, since that is the only
        // checked exception this method declares.
        throw new BeanNotFoundException("Not supported");
    }

    public DConfigBeanRoot restoreDConfigBean(InputStream inputArchive, DDBeanRoot bean) throws ConfigurationException
    {
        throw new ConfigurationException("Not supported");
    }

    public void saveDConfigBean(OutputStream outputArchive, DConfigBeanRoot rootBean) throws ConfigurationException
    {
        throw new ConfigurationException("Not supported");
    }

    /**
     * The stream is neither read nor closed; closing it stays the caller's job.
     */
    public void restore(InputStream inputArchive) throws ConfigurationException
    {
        throw new ConfigurationException("Not supported");
    }

    public void save(OutputStream outputArchive) throws ConfigurationException
    {
        throw new ConfigurationException("Not supported");
    }
}
