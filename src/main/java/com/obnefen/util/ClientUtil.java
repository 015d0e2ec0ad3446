package com.obnefen.util;

/**
 * Class for containing general client container information. Used for reducing
 * the number of dependencies.
 */
public class ClientUtil {
    /** Returns true if the server container is running as the client container */
    public static boolean isRunningAsClientContainer() {
        return ClientUtil.runningAsClientContainer;
    }
    /** Sets if server container is running as the client container */
    public static void setRunningAsClientContainer(boolean runningAsClientContainer) {
        // Static, so one value is shared by every caller of this class; false until set.
        ClientUtil.runningAsClientContainer = runningAsClientContainer;
    }
    /** Is the server container running as the client container */
    static boolean runningAsClientContainer;
}
