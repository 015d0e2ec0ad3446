package com.obnefen.util;

/**
 * A command is an object that does something - it is both an encapsulation of data and functionality
 * (meant for use of inner classes).
 *
 */
public interface Command {
    /**
     * Takes no arguments and returns nothing, so any input must be captured by the implementor.
     */
    public abstract void execute();
}
