package com.obnefen.eas.api.service;

import com.obnefen.util.dir.DirHandle;

import java.io.IOException;

/**
 * The application repository: the archives deployed into each system container.
 */
public interface RepositoryService {

    /**
     * The archives deployed into the system container, synchronized with the repository.
     */
    public DirHandle[] getDeployedArchives(String systemname) throws UnableToSyncWithAppRepositoryException, IOException;

    /**
     * Names of the archives deployed since they were last asked for.
     */
    public String[] getNewArchives(String systemName);

    /**
     * Names of the archives undeployed since they were last asked for.
     */
    public String[] getRemovedArchives(String systemName);
}
