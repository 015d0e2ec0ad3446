package com.obnefen.rmi.impl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A serializable graph node of the RMI-IIOP call tests.
 */
public class Node implements Serializable
{
    public String name;
    public Node next;
    public List others = new ArrayList();

    public Node(String name)
    {
        this.name = name;
    }
}
