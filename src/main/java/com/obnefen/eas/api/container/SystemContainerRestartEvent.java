package com.obnefen.eas.api.container;

import com.obnefen.kernlet.KernletEvent;

/**
 * Sent to the children of a system container before it restarts, and again, marked as after the
 * restart, once it has started.
 */
public class SystemContainerRestartEvent extends KernletEvent {

    protected boolean afterRestart = false;

    public SystemContainerRestartEvent(SystemContainer sc) {
        super(sc);
    }

    public void setAfterRestart() {
        afterRestart = true;
    }
}
