/*
 * Lets a tool veto System.exit and the replacement of the security manager, while every other
 * permission passes. checkExit stores the status before the superclass check, which reaches
 * checkPermission with an exitVM permission; when exits are disallowed, the
 * VMExitSecurityException thrown there carries that status.
 */
package com.obnefen.eas.util;

import java.security.Permission;

import org.apache.log4j.Category;

/**
 * Security manager that can refuse System.exit() calls, so that a command
 * cannot shut down the calling tool.
 */

public class ClientSecurityManager extends java.lang.SecurityManager
{
    private static final Category log = Category.getInstance(ClientSecurityManager.class.getName());

    boolean allowVMExit           = true ;
    boolean allowSetSecurityManager = false ;
    /**
     * Written by checkExit just before the permission check, so it holds the status of the exit
     * being refused.
     */
    int exitStatus;

    @Override
    public void checkExit(int status)
    {
        exitStatus = status;
        super.checkExit(status);
    }

    public void setAllowVMExit(boolean allow)
    {
        allowVMExit = allow ;
    }

    public void setAllowSetSecurityManager(boolean allow)
    {
        allowSetSecurityManager = allow;
    }

    public void checkPermission(Permission perm)
    {
        if (!allowVMExit && perm.getName() != null
                && ("exitVM".equals(perm.getName()) || perm.getName().startsWith("exitVM."))) {
            throw new com.obnefen.eas.util.VMExitSecurityException("exitVM", exitStatus);
        }
        if (!allowSetSecurityManager && "setSecurityManager".equals(perm.getName())) {
            throw new SecurityException("setSecurityManager");
        }
    }
}
