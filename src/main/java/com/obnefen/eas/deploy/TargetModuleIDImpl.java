/*
 * Immutable holder for one deployed module: the constructor stores the module id, child array,
 * parent, target and web URL, and each getter hands back the stored value unchanged.
 */
package com.obnefen.eas.deploy;

import javax.enterprise.deploy.spi.Target;
import javax.enterprise.deploy.spi.TargetModuleID;

/**
 * A module deployed to a target: an application (no parent) or one of its modules.
 */
public class TargetModuleIDImpl implements TargetModuleID
{
    protected String moduleID;
    protected TargetModuleID[] children;
    protected TargetModuleID parent;
    protected Target target;
    protected String webURL;

    public TargetModuleIDImpl(String moduleID, TargetModuleID[] children, TargetModuleID parent, Target target, String webURL)
    {
        this.moduleID = moduleID;
        // The array reference is stored as passed and getChildTargetModuleID returns that same
        // array.
        this.children = children;
        this.parent = parent;
        this.target = target;
        this.webURL = webURL;
    }

    public Target getTarget()
    {
        return target;
    }

    public String getModuleID()
    {
        return moduleID;
    }

    public String getWebURL()
    {
        return webURL;
    }

    public TargetModuleID getParentTargetModuleID()
    {
        return parent;
    }

    public TargetModuleID[] getChildTargetModuleID()
    {
        return children;
    }

    public String toString()
    {
        // Uses the target's own toString; with a TargetImpl for "dom/srv/sys" and module "shop"
        // this gives "dom/srv/sys:shop".
        return target + ":" + moduleID;
    }
}
