package com.obnefen.rmi.impl;

/**
 * The checked exception Greeter.length declares.
 */
public class Empty extends Exception
{
    public Empty(String message)
    {
        super(message);
    }
}
